/*
 * Shows a read-only list of ordered products in a RecyclerView, where each row is inflated from
 * item_lista_pedidos and filled with a product's title, price and quantity. The adapter keeps the
 * list it was given and reads it on every bind and count, so later changes to that list appear
 * only after the RecyclerView is notified.
 */
package quameza.pdvs_.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import quameza.pdvs_.Models.Product;
import quameza.pdvs_.R;

public class ConsultaListaPedidosAdapter extends RecyclerView.Adapter<ConsultaListaPedidosAdapter.HolderProdutos> {

    List<Product> list;
    Context ctx;
    Activity activity;
    SharedPreferences prefs;

    public ConsultaListaPedidosAdapter(List<Product> list, Context ctx) {
        this.list = list;
        this.ctx = ctx;
        // The cast requires ctx to be an Activity; any other Context fails here with
        // ClassCastException.
        this.activity = (Activity) ctx;
    }

    @Override
    public HolderProdutos onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lista_pedidos, null);
        return new HolderProdutos(view);
    }

    @Override
    public void onBindViewHolder(final HolderProdutos holder, int position) {
        Product product = list.get(position);

        holder.txtNomeProduto.setText(product.title);
        // Rounds to two decimals, so a price of 3.456 shows as 3.46, with the decimal mark taken
        // from the device's default locale.
        holder.txtPreco.setText(String.format("R$ %.2f", product.price));
        // An amount of 3 shows as "3 x".
        String qtd = product.amount + " x";
        holder.txtQtd.setText(qtd);


    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class HolderProdutos extends RecyclerView.ViewHolder {

        LinearLayout ll;
        TextView txtNomeProduto, txtQtd, txtPreco;

        public HolderProdutos(View itemView) {
            super(itemView);
            ll = itemView.findViewById(R.id.fundo_card);
            txtNomeProduto = itemView.findViewById(R.id.txtNomeProduto);
            txtQtd = itemView.findViewById(R.id.txtQtd);
            txtPreco= itemView.findViewById(R.id.txtPreco);
        }
    }

}
