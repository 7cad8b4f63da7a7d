/*
 * Lists events through an ArrayAdapter and lets the operator pick one. getView fills each row with
 * the title, image, place, a reformatted date and six payment icons, and tags the title and image
 * with the row position. Tapping either view runs onClick, which reads that position back, stores
 * the matching event in Session and calls showTicketTypes. That method plays a sound, shows a
 * toast, opens TipoTIcketActivity and finishes the current Activity.
 */
package quameza.pdvs_.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import quameza.pdvs_.HelpersDB.ImageHelper;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.R;
import quameza.pdvs_.Session;
import quameza.pdvs_.configs.TipoTIcketActivity;

public class EventsAdapter extends ArrayAdapter<Evento> implements View.OnClickListener {

    private ArrayList<Evento> dataSet;
    Context mContext;

    /**
     * Decodes each event's stored image into a bitmap in getView.
     */
    ImageHelper im;

    // View lookup cache
    private static class ViewHolder {
        TextView txtName;
        TextView date_event;
        ImageView image;
        ImageView dinheiro;
        ImageView debito;
        ImageView credito;
        ImageView voucher;
        ImageView cielo;
        ImageView cashless;
        TextView item_localEvent;
    }

    /**
     * context must be an Activity, because showTicketTypes casts it to finish the screen.
     */
    public EventsAdapter(ArrayList<Evento> data, Context context) {
        super(context, R.layout.adapter_events, data);
        this.dataSet = data;
        this.mContext = context;
        im = new ImageHelper(context);

    }

    @Override
    public void onClick(View v) {

        // The tag is the position written in getView. Only the title and image views use this
        // listener, and both carry an Integer tag.
        int position = (Integer) v.getTag();
        Evento event = getItem(position);
        Session session = new Session(mContext);
        // The chosen event is written to Session before showTicketTypes opens the next screen.
        session.setEvent(event);
        showTicketTypes();
    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Evento event = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A null convertView means there is no row to recycle, so the layout is inflated and its
        // views are cached in a ViewHolder stored as the view's tag. A recycled row reuses that
        // holder and skips the findViewById lookups.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.adapter_events, parent, false);
            viewHolder.txtName = convertView.findViewById(R.id.item_titleEvent);
            viewHolder.image = convertView.findViewById(R.id.item_event_image);
            viewHolder.date_event = convertView.findViewById(R.id.date);
            viewHolder.item_localEvent = convertView.findViewById(R.id.item_localEvent);


            viewHolder.dinheiro = convertView.findViewById(R.id.dinheiro);
            viewHolder.cashless = convertView.findViewById(R.id.cashless);
            viewHolder.cielo = convertView.findViewById(R.id.cielo);
            viewHolder.credito = convertView.findViewById(R.id.credito);
            viewHolder.voucher = convertView.findViewById(R.id.voucher);
            viewHolder.debito = convertView.findViewById(R.id.debito);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Saturation 0 turns an icon greyscale. An icon is drawn this way when the event's
        // matching flag is 0, and in colour otherwise, since a recycled row may carry the filter.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        if (event.dinheiro == 0)
            viewHolder.dinheiro.setColorFilter(filter);
        else
            viewHolder.dinheiro.clearColorFilter();
        if (event.debito == 0)
            viewHolder.debito.setColorFilter(filter);
        else
            viewHolder.debito.clearColorFilter();
        if (event.credito == 0)
            viewHolder.credito.setColorFilter(filter);
        else
            viewHolder.credito.clearColorFilter();
        if (event.cielo == 0)
            viewHolder.cielo.setColorFilter(filter);
        else
            viewHolder.cielo.clearColorFilter();
        if (event.voucher == 0)
            viewHolder.voucher.setColorFilter(filter);
        else
            viewHolder.voucher.clearColorFilter();
        if (event.cashless == 0)
            viewHolder.cashless.setColorFilter(filter);
        else
            viewHolder.cashless.clearColorFilter();

        viewHolder.txtName.setText(event.title);
        viewHolder.txtName.setOnClickListener(this);
        // Tags are rewritten on every bind because a recycled row still carries the position of
        // the event it showed before, and onClick reads the tag at tap time.
        viewHolder.txtName.setTag(position);
        viewHolder.image.setOnClickListener(this);
        viewHolder.image.setTag(position);

        // A null image falls back to the bundled lgo_pdvs drawable; otherwise the value is handed
        // to ImageHelper to decode.
        if (event.image != null)
            viewHolder.image.setImageBitmap(im.loadImageBitmap(mContext, event.image));
        else
            viewHolder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.lgo_pdvs));

        viewHolder.item_localEvent.setText(event.local);

        String date = event.date_event;
        // date_event is split on "-" as year-month-day and rebuilt as day/month/year, so
        // "YYYY-MM-DD" becomes "DD/MM/YYYY". A value with fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        final String[] split = date.split("-");
        date = split[2] + "/" + split[1] + "/" + split[0];
        viewHolder.date_event.setText(date);

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Plays the hint sound, shows a short toast, starts TipoTIcketActivity and finishes the host
     * Activity, so Back from the ticket screen does not return to this list.
     */
    public void showTicketTypes() {
        MediaPlayer.create(mContext, R.raw.hint).start();
        Toast.makeText(mContext, "Evento selecionado", Toast.LENGTH_SHORT).show();
        final Intent i = new Intent(mContext, TipoTIcketActivity.class);
        mContext.startActivity(i);
        ((Activity) mContext).finish();
    }

}
