/*
 * Builds the pager's tabs from the session. Operators whose boss flag is 1 get one tab per store
 * in the session's sector, and others get one tab per category of the session store. The
 * constructor loads stores, categories and products once. getItem, getPageTitle and getCount then
 * read the same source, so titles, ids and page count stay aligned by position.
 */
package quameza.pdvs_.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import quameza.pdvs_.HelpersDB.CategorytHelper;
import quameza.pdvs_.HelpersDB.ProductHelper;
import quameza.pdvs_.HelpersDB.StoreHelper;
import quameza.pdvs_.Models.Category;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.Models.Sector;
import quameza.pdvs_.Models.Store;
import quameza.pdvs_.Session;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    Product[] PRODUCTS;
    List<Product> produtosDaLoja;
    List<Product> todosProdutos;
    List<Category> categorias = new ArrayList<>();
    List<Store> lojas = new ArrayList<>();
    String[] TABS;
    private final Context mContext;
    Session session;
    Store STORE;
    Sector SECTOR;
    private int BOSS;
    int [] ID;
    List<Integer> listaDeIds;
    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext                = context;
        ProductHelper produtos  = new ProductHelper(context);
        CategorytHelper categor = new CategorytHelper(mContext);
        StoreHelper storeHelper = new StoreHelper(mContext);
        session                 = new Session(mContext);
        STORE                   = session.STORE();
        SECTOR                  = session.SECTOR();
        BOSS                    = session.OPERADOR().boss;
        lojas                   = storeHelper.storessector(SECTOR.id);
        categorias              = categor.allCategories(session.STORE());
        // Ids in tab order; getItem hands the whole list to each page, which picks its own entry.
        listaDeIds              = new ArrayList<>();
        // produtosDaLoja holds the session store's products. todosProdutos holds every
        // product, which each boss tab then filters by store.
        produtosDaLoja          = produtos.listaProdutosDaLoja(STORE.id);
        todosProdutos           = produtos.allProducts();
        if(BOSS == 1) {
            TABS = new String[lojas.size()];
            ID = new int[lojas.size()];
            for (int a = 0; a < lojas.size(); a++) {
                TABS[a] = lojas.get(a).title;
                listaDeIds.add(lojas.get(a).id);
            }
        }else{
            TABS = new String[categorias.size()];
            ID = new int[categorias.size()];
            for (int a = 0; a < categorias.size(); a++) {
                TABS[a] = categorias.get(a).title;
                listaDeIds.add(categorias.get(a).id);
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        if(BOSS == 1) {
            // Positions are 0-based here while newInstance takes them 1-based, so position 0 maps
            // to listaDeIds.get(0). Boss pages get every product and filter it by store id.
            return PlaceholderFragment.newInstance(position + 1, listaDeIds, todosProdutos, lojas, mContext, categorias);
        }else{
            // Other pages get only the session store's products and filter them by category id.
            return PlaceholderFragment.newInstance(position + 1, listaDeIds, produtosDaLoja, lojas, mContext, categorias);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TABS[position];
    }

    @Override
    public int getCount() {
        // The count uses the same list that filled TABS, so getPageTitle stays within the array.
        if(BOSS == 1) {
            return lojas.size();
        }else{
            return categorias.size();
        }
    }
}
