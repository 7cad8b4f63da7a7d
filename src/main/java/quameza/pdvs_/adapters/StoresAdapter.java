/*
 * Lists Store items by title and, when a title is tapped, records that store in the Session.
 * getView binds each row's title TextView, tags it with its list position and sets the adapter
 * itself as the click listener. onClick reads the tag back, looks up the store with getItem and
 * passes it to Session.setStore.
 */
package quameza.pdvs_.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import quameza.pdvs_.HelpersDB.ImageHelper;
import quameza.pdvs_.Models.Store;
import quameza.pdvs_.R;
import quameza.pdvs_.Session;

public class StoresAdapter extends ArrayAdapter<Store> implements View.OnClickListener {
    private List<Store> dataSet;
    Context mContext;
    ImageHelper im;

    Session session;


    private int lastPosition = -1;

    /**
     * Holds the title view of one inflated row. Only txtName is assigned in getView.
     */
    private static class ViewHolder {
        TextView txtName;
        ImageView  image;
    }



    public StoresAdapter(List<Store> data, Context context  ) {
        super(context, R.layout.adapter_stores, data);
        im= new ImageHelper(context);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {

        // The tag is the row position set in getView. A clicked view without an Integer tag would
        // fail this cast.
        int position=(Integer) v.getTag();
        Store dataModel=getItem(position);


        // The switch has only a default branch, so every tapped view stores its item in the
        // session.
        switch (v.getId())
        {

            default:
                new Session(mContext).setStore(dataModel);

                break;
        }
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Store dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder;

        // Inflates a new row only when none is offered for reuse. Otherwise it reads back the
        // holder stored as the tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.adapter_stores, parent, false);
            viewHolder.txtName = convertView.findViewById(R.id.item_store_title);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.txtName.setText(dataModel.title);
        // The tag is refreshed on every bind, so a recycled row reports its current position
        // rather than the one it first showed.
        viewHolder.txtName.setTag(position);
        viewHolder.txtName.setOnClickListener(this);


        return convertView;
    }



}
