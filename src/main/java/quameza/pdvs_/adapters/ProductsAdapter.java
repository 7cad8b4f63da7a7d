/*
 * Shows product rows with title, price, image and a red badge holding the cart quantity, which
 * starts from PlaceholderFragment.amount at bind time. A tap on the image adds one, a tap on the
 * badge removes one, and a long press sets an exact quantity from 1 to 1000 through a dialog.
 * After binding, the badge text is the running count that each handler reads and writes. Each
 * handler creates a new PlaceholderFragment before calling addToCart, removeFromCart or setCart.
 */
package quameza.pdvs_.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import nl.dionsegijn.konfetti.KonfettiView;

import quameza.pdvs_.HelpersDB.ImageHelper;
import quameza.pdvs_.Models.Product;
import quameza.pdvs_.R;
import quameza.pdvs_.ui.main.PlaceholderFragment;

public class ProductsAdapter extends ArrayAdapter<Product> implements View.OnClickListener {

    private ArrayList<Product> dataSet;
    Context mContext;
    PlaceholderFragment fragment;
    KonfettiView viewKonfetti;
    ImageHelper imageHelper ;



    /**
     * Cached in each row's tag; amount is the red badge, whose text every click handler parses as
     * the current count.
     */
    private static class ViewHolder {
        TextView txtName;
        ImageView info;
        TextView price;
        TextView amount;
        LinearLayout container;
    }

    /**
     * The ImageHelper made here loads the bitmap for every row during getView.
     */
    public ProductsAdapter(ArrayList<Product> data, Context context) {
        super(context, R.layout.adapter_products, data);
        this.dataSet = data;
        this.mContext = context;
        this.imageHelper = new ImageHelper(context);
    }

    @Override
    public void onClick(View v) {

        // The position comes from the view's tag; getView stores it as an Integer on the image
        // view.
        int position=(Integer) v.getTag();
        Product dataModel = getItem(position);



    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // Get the data item for this position

        final Product dataModel = getItem(position);

        // A fresh PlaceholderFragment is made on each bind to read the product's cart quantity,
        // which seeds the badge.
        fragment = new PlaceholderFragment();
        final int amount = fragment.amount(dataModel);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.adapter_products, parent, false);
            viewHolder.txtName = convertView.findViewById(R.id.product_title);
            viewHolder.info = convertView.findViewById(R.id.product_image);
            viewHolder.price = convertView.findViewById(R.id.product_price);
            viewHolder.amount = convertView.findViewById(R.id.redcircle);
            viewHolder.container = convertView.findViewById(R.id.container);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.txtName.setText(dataModel.title);
        viewHolder.price.setText(String.format("R$ %.2f",dataModel.price));
        // Stores the row position on the image view for tag-based lookups such as onClick.
        viewHolder.info.setTag(position);
        viewHolder.info.setImageBitmap(this.imageHelper.loadImageBitmap(this.mContext, dataModel.image));
        viewHolder.amount.setText(String.valueOf(amount));

        // A quantity of zero or less hides the badge with INVISIBLE, so it keeps its space in the
        // layout.
        if(amount < 1){
            viewHolder.amount.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.amount.setVisibility(View.VISIBLE);
        }

        viewHolder.amount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                fragment = new PlaceholderFragment();

                // The count is parsed back from the badge text. At 0 the tap does nothing; 2
                // becomes 1 and stays visible, and 1 becomes 0 and hides the badge.
                int qtd = Integer.parseInt(viewHolder.amount.getText().toString());
                if (qtd > 0) {

                    qtd = qtd - 1;

                    String qtdString = String.valueOf(qtd);

                    viewHolder.amount.setText(qtdString);

                    if (qtd == 0) {

                        viewHolder.amount.setVisibility(View.INVISIBLE);

                    }

                    // dataModel.amount already holds the reduced count when removeFromCart
                    // receives it.
                    dataModel.amount = qtd;

                    fragment.removeFromCart(dataModel);

                }
            }
        });

        viewHolder.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.e("STORE", "store: "+dataModel.store_id);

                fragment = new PlaceholderFragment();
                // A hidden badge still holds its last text, usually 0, so the first tap shows it
                // and the increment gives 1.
                if (viewHolder.amount.getVisibility() == View.INVISIBLE){ // INVISIBLE = OCUPA O MESMO ESPAÇO MAS NAO E VISIVEL
                    viewHolder.amount.setVisibility(View.VISIBLE);
                }

                // Adds one to whatever the badge shows, then mirrors the result into
                // dataModel.amount before addToCart.
                int qtd = Integer.parseInt(viewHolder.amount.getText().toString()) + 1;
                String qtdString = String.valueOf(qtd);

                viewHolder.amount.setText(qtdString);

                dataModel.amount = qtd;

                fragment.addToCart(dataModel);

            }
        });

        viewHolder.info.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                final EditText quantidadeEditText = new EditText(mContext);
                quantidadeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

                new AlertDialog.Builder(mContext)
                        .setTitle("Quantidade")
                        .setMessage(dataModel.title)
                        .setView(quantidadeEditText)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // With empty input the field gets an error, but the dialog closes
                                // after the button click, so nothing changes.
                                if(String.valueOf(quantidadeEditText.getText()).equals("")){
                                    quantidadeEditText.setError("1");
                                }else{
                                    // Read as a BigInteger capped at 1001, so a quantity with more
                                    // digits than an int holds is refused like any above 1000.
                                    int val = new java.math.BigInteger(String.valueOf(quantidadeEditText.getText())).min(java.math.BigInteger.valueOf(1001)).intValue();
                                    // For example, 25 passes as 25, while 5000, or a number too
                                    // long for an int, is capped at 1001 and refused.
                                    if(val < 1001){
                                        fragment = new PlaceholderFragment();

                                        // Because val is below 1001, the text fits an int here. An
                                        // entry of 0 leaves the badge's visibility as it was, sets
                                        // its text to 0, and passes 0 to setCart.
                                        if (Integer.parseInt(String.valueOf(quantidadeEditText.getText())) > 0) {
                                            viewHolder.amount.setVisibility(View.VISIBLE);
                                        }

                                        String qtdString = String.valueOf(val);

                                        viewHolder.amount.setText(qtdString);

                                        // setCart gets the absolute quantity, unlike the tap
                                        // handlers, which change dataModel.amount by one before
                                        // adding or removing.
                                        fragment.setCart(dataModel, val);
                                    }else {
                                        // The error is set on the field, but the dialog closes
                                        // after this click, so the cart and badge stay unchanged.
                                        quantidadeEditText.setError("Quantidade máxima permitida: 1000");
                                    }

                                }
                            }
                        }).setNegativeButton("Cancelar", null).create().show();

                return true;

            }
        });

        return convertView;

    }


}
