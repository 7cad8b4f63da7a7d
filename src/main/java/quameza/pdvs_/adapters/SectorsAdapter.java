/*
 * Renders a list of Sector items, one row per sector, with the sector title and, beneath it, one
 * line for each store that StoreHelper returns for that sector's id. getView inflates the
 * adapter_sectors row only when no view is offered for reuse, and keeps the title and container
 * views in a ViewHolder stored as the row's tag. Tapping a title opens SelectStoreActivity with no
 * extras.
 */
package quameza.pdvs_.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import quameza.pdvs_.HelpersDB.StoreHelper;
import quameza.pdvs_.Models.Sector;
import quameza.pdvs_.Models.Store;
import quameza.pdvs_.R;
import quameza.pdvs_.SelectStoreActivity;

public class SectorsAdapter extends ArrayAdapter<Sector> {
    private List<Sector> dataSet;
    Context mContext;


    private int lastPosition = -1;

    /**
     * Caches the views of one inflated row so that a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        TextView txtName;
        LinearLayout linearl;
        ListView listaStores;
    }


    public SectorsAdapter(List<Sector> data, Context context) {
        super(context, R.layout.adapter_sectors, data);
        this.dataSet = data;
        this.mContext = context;

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Sector dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder;

        // A null convertView means no row is free for reuse, so a new one is inflated and its
        // holder is attached as the tag. Otherwise the holder stored earlier is read back from the
        // tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.adapter_sectors, parent, false);
            viewHolder.txtName = convertView.findViewById(R.id.item_sector_title);
            viewHolder.linearl = convertView.findViewById(R.id.linearl);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }



        List<Store> stores;
        // The store query runs on every getView call, so each time a row is rebound while
        // scrolling the stores are fetched again.
        stores=new StoreHelper(mContext).storessector(dataModel.id);

        // A recycled row still holds the store lines of the sector it showed before.
        viewHolder.linearl.removeAllViews();
        // Adds one plain TextView per store, each prefixed with " - ". An empty store list leaves
        // the container empty.
        for(Store s:stores){
            TextView tv= new TextView(getContext());
            tv.setText(" - "+s.title);
            viewHolder.linearl.addView(tv );
        }


        viewHolder.txtName.setText(dataModel.title);
        // The click lambda below does not read this position tag.
        viewHolder.txtName.setTag(position);
        viewHolder.txtName.setOnClickListener(v -> showStores());


        return convertView;
    }

    /**
     * mContext must be able to start an activity on its own, which is the case when it is an
     * Activity.
     */
    public void showStores() {
        Intent it = new Intent(mContext, SelectStoreActivity.class);
        mContext.startActivity(it);
    }


}
