/*
 * Lists sale operations with their id, date and total, and gives each row three actions. Cancel
 * shows a confirmation dialog and, on confirm, marks the operation canceled through
 * OperationHelper. Reprint opens ReprintActivity with the operation's uuid. The NFC button asks
 * SalesHelper whether an NFC-e was already issued, then either opens the issuing dialog through
 * Util or warns that it was. Confirming a cancel and reprinting both finish the host Activity, so
 * the context passed in must be an Activity.
 */
package quameza.pdvs_.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import quameza.pdvs_.HelpersDB.OperationHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.Models.Operation;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.R;
import quameza.pdvs_.ReprintActivity;
import quameza.pdvs_.Session;
import quameza.pdvs_.util.Util;

public class OperatiosAdapter extends ArrayAdapter<Operation> implements View.OnClickListener {

    private List<Operation> dataSet;
    Context mContext;

    /**
     * Persists the cancellations confirmed in the cancel dialog.
     */
    OperationHelper OH;

    // View lookup cache
    private static class ViewHolder {
        TextView valor_operation;
        TextView uuid_operation;
        TextView data_operation;
        Button btCancelar;
        ImageView btReprint, btNfc;

    }

    public OperatiosAdapter(List<Operation> data, Context context) {
        super(context, R.layout.adapter_operations, data);
        this.dataSet = data;
        this.mContext = context;
        OH = new OperationHelper(context);

    }

    @Override
    public void onClick(View v) {

        int position = (Integer) v.getTag();
        final Operation operation = getItem(position);
        new Session(mContext);
    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Operation operation = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.adapter_operations, parent, false);

            viewHolder.uuid_operation = convertView.findViewById(R.id.uuid_operation);
            viewHolder.data_operation = convertView.findViewById(R.id.data_operation);
            viewHolder.valor_operation = convertView.findViewById(R.id.valor_operation);
            viewHolder.btCancelar = convertView.findViewById(R.id.btCancelarOperation);
            viewHolder.btReprint = convertView.findViewById(R.id.btReprint);
            viewHolder.btNfc = convertView.findViewById(R.id.btNfc);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Listeners are set on every bind and capture this row's operation, so a recycled row
        // never acts on the operation it showed before.
        viewHolder.btCancelar.setOnClickListener(v -> {
            List<Sale> salesList = new ArrayList<>();
            SalesHelper SH = new SalesHelper(mContext);
            // Reads the sales of this operation by its uuid and logs the text of each one.
            List<Sale> sales = SH.salesByVendaNotGroup(operation.uuid);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_activated_1);

            for (Sale sale : sales) {
                adapter.add(sale.toString());
                Log.e("sale:", sale.toString());
            }

            // The total adds the four payment fields. For example, dinheiro 10 plus credito 5.5,
            // with debito and voucher at 0, gives 15.5, which shows as 15.50 with the locale's
            // decimal mark.
            Double valor = operation.dinheiro + operation.credito + operation.debito + operation.voucher;

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setCancelable(true);
            builder.setTitle("Cancelar Pedido " + operation.id + " ?");
            builder.setMessage("Valor: " + String.format("R$ %.2f", valor));
            builder.setPositiveButton("Confirmar", (dialog, which) -> {
                // Confirming marks the operation canceled and then closes the host Activity; the
                // list is not refreshed in place.
                OH.updateOperationCanceled(operation);
                ((Activity) mContext).finish();
            });
            // Cancel only dismisses the dialog, which AlertDialog buttons do by default.
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {

            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        });


        viewHolder.btReprint.setOnClickListener(v -> reprint(operation.uuid));

        viewHolder.btNfc.setOnClickListener(v -> showNfe(operation.uuid));

        Double valor = operation.dinheiro + operation.credito + operation.debito + operation.voucher;
        // operation_date is read by position as "YYYY-MM-DD hh:mm…". Characters 0 to 9 give the
        // date and 11 to 15 give the hours and minutes, so a string shorter than 16 characters
        // throws StringIndexOutOfBoundsException.
        String date = operation.operation_date.substring(0, 10);
        String time = operation.operation_date.substring(11, 16);

        // Turning dashes into slashes and splitting on "/" yields year, month and day, which are
        // rebuilt as "DD/MM/YYYY hh:mm".
        String[] split = date.replaceAll("-", "/").split("/");
        date = split[2] + "/" + split[1] + "/" + split[0] + " " + time;
        viewHolder.data_operation.setText(date);
        Log.e("data", operation.operation_date);
        // The row shows the numeric id, the same one used in the cancel dialog title.
        viewHolder.uuid_operation.setText(String.valueOf(operation.id));
        viewHolder.valor_operation.setText("R$ " + Util.converterDoubleString(valor));

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Passes the sale uuid as the "uuidvenda" extra and finishes the host Activity after starting
     * ReprintActivity.
     */
    void reprint(String uuidvenda) {
        final Intent i = new Intent(mContext, ReprintActivity.class);
        i.putExtra("uuidvenda", uuidvenda);
        mContext.startActivity(i);
        ((Activity) mContext).finish();
    }


    private void showNfe(String uuid_venda) {
        SalesHelper SH = new SalesHelper(mContext);
        // Only a sale without an issued NFC-e gets the issuing dialog from Util; otherwise the
        // warning below is shown.
        if (!SH.nfeEmitida(uuid_venda)) {
            new Util(mContext).showDialogNFe(mContext, uuid_venda);
        } else {
            msgNfeEmitida();
        }
    }

    private void msgNfeEmitida() {
        // The OK listener is empty because the dialog closes on its own when OK is pressed.
        AlertDialog alert = new AlertDialog.Builder(mContext, R.style.AlertStyle)
                .setTitle("NFC-e já emitida!")
                .setIcon(R.drawable.warning)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create();
        alert.show();
    }

}
