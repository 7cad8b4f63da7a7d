/*
 * Adapter for the server list. Each row shows the server field and three icons. Edit copies the
 * stored server into ServerActivity's static views and swaps the save button for the edit button.
 * Set and delete pass through ServerHelper and then restart ServerActivity so that the list and
 * the star icons are rebuilt from the helper's data. mContext must be an Activity, because reload
 * casts it to one.
 */
package quameza.pdvs_.configs.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import quameza.pdvs_.R;
import quameza.pdvs_.configs.Models.Server;
import quameza.pdvs_.configs.ServerActivity;
import quameza.pdvs_.configs.helpers.ServerHelper;

public class ServerAdapter extends ArrayAdapter<Server> {
    private List<Server> dataSet;
    Context mContext;
    ServerHelper serverHelper;
    // View lookup cache
    private static class ViewHolder {
        TextView txtName;
        EditText editText;
        ImageView edit,delete,set;

    }

    public ServerAdapter(List<Server> data, Context context) {
        super(context, R.layout.adapter_server, data);
        this.dataSet = data;
        this.mContext = context;
        // The single helper used by edit, set and delete.
        serverHelper = new ServerHelper(mContext);

    }


    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Server dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.adapter_server, parent, false);
            viewHolder.txtName = convertView.findViewById(R.id.server);
            viewHolder.edit = convertView.findViewById(R.id.editserver);
            viewHolder.delete = convertView.findViewById(R.id.deleteserver);
            viewHolder.set = convertView.findViewById(R.id.setserver);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }



        // Shows the server field, not name. The tag records the row position.
        viewHolder.txtName.setText(dataModel.server);
        viewHolder.txtName.setTag(position);

        // The click listeners are set again on every bind, so a recycled row acts on the server it
        // currently shows.
        viewHolder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edit(dataModel.id);
            }
        });

        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delete(dataModel);
            }
        });

        viewHolder.set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                set(dataModel);
            }
        });

        // The star is filled only when ativo equals exactly 1; any other value shows the empty
        // star.
        if(dataModel.ativo==1){
            viewHolder.set.setImageDrawable(mContext.getDrawable(android.R.drawable.btn_star_big_on));
        } else {
            viewHolder.set.setImageDrawable(mContext.getDrawable(android.R.drawable.btn_star_big_off));
        }


        return convertView;
    }

    /**
     * Reads the server again by id through the helper, instead of using the row object. It then
     * writes into ServerActivity's static fields, so that screen must already have assigned them.
     * idServer receives the id as text, btSalvar is hidden and btEdit is shown.
     */
    private void edit(int id) {

        Server server = serverHelper.serverById(id);

        ServerActivity.editText.setText(server.server);
        ServerActivity.idServer.setText(String.valueOf(server.id));
        ServerActivity.btSalvar.setVisibility(View.INVISIBLE);
        ServerActivity.btEdit.setVisibility(View.VISIBLE);

    }

    private void set(Server server){

        // Hands the chosen server to the helper. reload then rebuilds the screen so the star icons
        // show the result.
        serverHelper.setServer(server);


        reload();

    }

    private void delete(Server server) {

        // Only "Sim" deletes. "Cancelar" has a null listener and just closes the dialog.
        new AlertDialog.Builder(mContext)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Confirmar")
                .setMessage("Gostaria de apagar este servidor?")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any exception from delete or reload is caught and ignored, so no message
                        // is shown to the user.
                        try {

                            serverHelper.delete(server);
                            reload();

                        }catch (Exception e){

                        }
                    }

                })
                .setNegativeButton("Cancelar", null)
                .show();


    }

    /**
     * Starts a new ServerActivity with the extra "reload" set to "reload", then finishes the
     * current one so the old copy does not remain behind it. If the context is not an Activity,
     * the cast throws ClassCastException.
     */
    private void reload() {
        Intent I = new Intent(mContext, ServerActivity.class);
        I.putExtra("reload", "reload");
        ((Activity) mContext).startActivity(I);
        ((Activity) mContext).finish();

    }


}
