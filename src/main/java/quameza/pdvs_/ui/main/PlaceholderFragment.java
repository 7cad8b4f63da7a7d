/*
 * Shows one page of a product grid and keeps the cart in step as items are added, set or removed.
 * newInstance stores the product list, stores and context in static fields and picks the page's
 * id. onCreate builds the session, and onCreateView filters the products for that id into a
 * ProductsAdapter. The cart methods update stored amounts through ProductHelper, the total and
 * sold list held statically on ProductsActivity, and the swipe button's state, playing a sound
 * first.
 */
package quameza.pdvs_.ui.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.List;

import quameza.pdvs_.HelpersDB.CategorytHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.Models.Category;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.Models.Store;
import quameza.pdvs_.ProductsActivity;
import quameza.pdvs_.R;
import quameza.pdvs_.Session;
import quameza.pdvs_.adapters.ProductsAdapter;
import quameza.pdvs_.util.Util;

public class PlaceholderFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * One id per tab, rebuilt by every newInstance call: store ids when the operator's boss flag
     * is 1, category ids otherwise. Being static, it and the static fields below are shared by all
     * pages and hold the latest call's values.
     */
    private static int[] CATEGORIAS;
    private static List<Product> PRODUTOS;
    private static List<Store> STORES;
    /**
     * Context kept from newInstance and used by onCreate, onCreateView and every cart method, so
     * newInstance must run before any of them.
     */
    private static Context CONTEXT;
    private PageViewModel pageViewModel;
    private ProductsAdapter adapter;
    GridView gridView;
    ArrayList<Product> produtosDaPagina;
    MediaPlayer mp;
    int cont = 0;
    Session session;
    SharedPreferences prefs;
    Store STORE;
    private static Util U;
    private static List<Category> CATS;
    /**
     * index is 1-based: page 1 stores CATEGORIAS[0] as "categoria", so with ids [4, 7] page 2 gets
     * 7. Boss operators take ids from lista and others from the categorias objects, so each list
     * must be in the pager's tab order.
     */
    public static PlaceholderFragment newInstance(int index, List<Integer> lista, List<Product> prods, List<Store> stores, Context context, List<Category> categorias) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Session s = new Session(context);
        int BOSS = s.OPERADOR().boss;
        if (BOSS == 1) {
            int k = 0;
            CATEGORIAS = new int[lista.size()];
            while (k < lista.size()) {
                CATEGORIAS[k] = lista.get(k);
                k++;
            }
        }else {
            CATEGORIAS = new int[categorias.size()];
            int k = 0;
            while (k < categorias.size()) {
                CATEGORIAS[k] = categorias.get(k).id;
                k++;
            }
        }
        CONTEXT  = context;
        PRODUTOS = prods; // products to fragment

        STORES   = stores; // stores to fragment
        U        = new Util(CONTEXT);
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, index);
        args.putInt("categoria", CATEGORIAS[index - 1]);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        prefs = getActivity().getSharedPreferences("PREFUSUARIO", Context.MODE_PRIVATE);
        int currentIndex = 0;
        int ID_CATEGORY   = 0;
        if (getArguments() != null) {
          currentIndex  = getArguments().getInt(ARG_SECTION_NUMBER);
          ID_CATEGORY   = getArguments().getInt("categoria");
        }
        // session is built here and read in onCreateView, which the fragment lifecycle runs after
        // onCreate.
        session     = new Session(CONTEXT);
        // The view model gets the store or category id, not the section number.
        pageViewModel.setIndex(ID_CATEGORY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_products, container, false);
        Bundle g = this.getArguments();

        // A store id for boss operators and a category id otherwise, as set by newInstance.
        int ID_CATEGORY = g.getInt("categoria");

        gridView = root.findViewById(R.id.gridProdutos);
        gridView.setVerticalSpacing(10);
        gridView.setHorizontalSpacing(10);
        produtosDaPagina    = new ArrayList<>();

        // Boss pages filter by store. Store 19 keeps every product, while other stores drop
        // products whose category title is BEBIDA or OUTROS, looked up one at a time. Example: a
        // store 5 product in category OUTROS is skipped, but the same product in store 19 is kept.
        if(session.OPERADOR().boss == 1){
            ProductHelper ph = new ProductHelper(CONTEXT);
            CategorytHelper ch = new CategorytHelper(CONTEXT);
            for(Product p : PRODUTOS){
                if(p.id != 0 && p.id != 9999  && p.store_id == ID_CATEGORY){
                    if(p.store_id == 19) {
                        produtosDaPagina.add(p);
                    }else {
                        Category c = ch.categoryById(p.category_id);
                        if (!c.title.equals("BEBIDA") && !c.title.equals("OUTROS")) {
                            produtosDaPagina.add(p);
                        }
                    }
                }
            }
        }else{
            // Other operators see the page's category; the pager passes only the session store's
            // products here.
            for(Product p : PRODUTOS){
                if(p.id != 0 && p.id != 9999 && p.category_id == ID_CATEGORY){
                    produtosDaPagina.add(p);
                }
            }
        }


        adapter = new ProductsAdapter(produtosDaPagina, CONTEXT);
        gridView.setAdapter(adapter);

        // The shared TOTAL text is parsed as it stands; a total below 1, such as 0.00, dims and
        // disables the swipe button when the page opens.
        if(Double.parseDouble(String.valueOf(ProductsActivity.TOTAL.getText())) < 1){
            ProductsActivity.proSwipeBtn.setAlpha(0.2f);
            ProductsActivity.proSwipeBtn.setEnabled(false);
        }

        return root;
    }




    /**
     * Adds one unit of p. Its stored amount rises by one, the total gains p.price and p is
     * appended to the sold list. Commas are stripped before parsing, so "1,234.50" plus 2.00 gives
     * 1236.50, which goes through Util.converterDoubleDoisDecimais and back as text.
     */
    public void addToCart(Product p){
        mp = MediaPlayer.create(CONTEXT, R.raw.ok);
        mp.setOnCompletionListener(MediaPlayer::release); // each sound's player is freed once it has played
        if(mp.isPlaying()){
            mp.stop();
        }
        mp.start();
        ProductHelper produtos = new ProductHelper(CONTEXT);
        produtos.addAmount(p.id);
        Double val = Double.valueOf(Double.valueOf(ProductsActivity.TOTAL.getText().toString().replace(",", "")) + p.price);
        val = Util.converterDoubleDoisDecimais(val);
        ProductsActivity.TOTAL.setText(Util.converterDoubleString(val));
        ProductsActivity.productsVendidos.add(p);

        // Adding only ever enables the button. Only removeFromCart and onCreateView disable it.
        if(val > 0){
            ProductsActivity.proSwipeBtn.setAlpha(1);
            ProductsActivity.proSwipeBtn.setEnabled(true);
        }
    }

    /**
     * Same as addToCart for vezes units. The total grows by price * vezes and p is appended vezes
     * times, so price 3.50 with vezes 4 adds 14.00.
     */
    public void addToCartVarious(Product  p, int vezes){
        mp = MediaPlayer.create(CONTEXT, R.raw.ok);
        mp.setOnCompletionListener(MediaPlayer::release); // each sound's player is freed once it has played
        if(mp.isPlaying()){
            mp.stop();
        }
        mp.start();
        ProductHelper produtos = new ProductHelper(CONTEXT);
        produtos.addAmountvarious(p.id, vezes);
        Double val = Double.valueOf(Double.valueOf(ProductsActivity.TOTAL.getText().toString().replace(",", "")) + (p.price * vezes));
        val = Util.converterDoubleDoisDecimais(val);
        ProductsActivity.TOTAL.setText(Util.converterDoubleString(val));
        for(int a = 0; a < vezes; a++) {
            ProductsActivity.productsVendidos.add(p);
        }

        if(val > 0){
            ProductsActivity.proSwipeBtn.setAlpha(1);
            ProductsActivity.proSwipeBtn.setEnabled(true);
        }
    }
    /**
     * Replaces p's quantity with AMOUNT. The stored amount and price are read before
     * cleanAmountProduct and setAmount overwrite them, since they decide how much leaves the total
     * and how many copies of p leave the sold list. Example: 3 stored at 2.00 and AMOUNT 5 turn a
     * total of 10.00 into 10.00 - 6.00 + 10.00 = 14.00.
     */
    public void setCart(Product p, int AMOUNT){
        mp = MediaPlayer.create(CONTEXT, R.raw.ok);
        mp.setOnCompletionListener(MediaPlayer::release); // each sound's player is freed once it has played
        if(mp.isPlaying()){
            mp.stop();
        }
        mp.start();
        ProductHelper ph = new ProductHelper(CONTEXT);
        Product pd = ph.PRODUTO(p.id);
        for(int r = 0; r < pd.amount; r++) {
            ProductsActivity.productsVendidos.remove(p);
        }
        Double toRemove = (pd.amount * pd.price);
        Log.e("valor a retirar", " "+toRemove);
        ph.cleanAmountProduct(p);
        ph.setAmount(p.id, AMOUNT);
        Double val = Double.valueOf(Double.valueOf(ProductsActivity.TOTAL.getText().toString().replace(",", "")) - toRemove + (p.price * AMOUNT) );
        val = Util.converterDoubleDoisDecimais(val);
        ProductsActivity.TOTAL.setText(Util.converterDoubleString(val));
        for(int a = 0; a < AMOUNT; a++) {
            ProductsActivity.productsVendidos.add(p);
        }
        if(val > 0){
            ProductsActivity.proSwipeBtn.setAlpha(1);
            ProductsActivity.proSwipeBtn.setEnabled(true);
        }
    }

    /**
     * Takes off one unit and one occurrence of p. Unlike the adding methods, a total of 0 or less
     * disables the button, so removing the only 2.00 item from a 2.00 total turns it off.
     */
    public void removeFromCart(Product p){
        mp = MediaPlayer.create(CONTEXT, R.raw.remove);
        mp.setOnCompletionListener(MediaPlayer::release); // each sound's player is freed once it has played
        if(mp.isPlaying()){
            mp.stop();
        }
        mp.start();
        ProductHelper produtos = new ProductHelper(CONTEXT);
        produtos.decreaseAmount(p.id);
        Double val = Double.valueOf(Double.valueOf(ProductsActivity.TOTAL.getText().toString().replace(",", "")) - p.price);
        val = Util.converterDoubleDoisDecimais(val);
        ProductsActivity.TOTAL.setText(Util.converterDoubleString(val));
        ProductsActivity.productsVendidos.remove(p);
        if(val > 0) {
            ProductsActivity.proSwipeBtn.setAlpha(1);
            ProductsActivity.proSwipeBtn.setEnabled(true);
        }else{
            ProductsActivity.proSwipeBtn.setAlpha(0.2f);
            ProductsActivity.proSwipeBtn.setEnabled(false);
        }

    }

    /**
     * Reads p's current quantity from the database by id, not from the sold list.
     */
    public int amount(Product p){
        ProductHelper produtos = new ProductHelper(CONTEXT);
        return produtos.PRODUTO(p.id).amount;
    }

}
