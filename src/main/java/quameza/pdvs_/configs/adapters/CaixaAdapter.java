/*
 * Adapter for a list of Caixa rows. Each time a row is bound, it loads that caixa's sales,
 * operator and event through the database helpers. It shows the sale count, the summed sale price,
 * the uuid, the event title, the operator name and a reformatted creation date. Tapping the event
 * title loads the operator and event again, stores caixa, operator and event in Session, calls
 * util.SetarBoss and opens FechamentoActivity. The util field is shared between getView and show:
 * show uses the instance that the last getView call created.
 */
package quameza.pdvs_.configs.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import quameza.pdvs_.FechamentoActivity;
import quameza.pdvs_.HelpersDB.CaixaHelper;
import quameza.pdvs_.HelpersDB.EventHelper;
import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.Models.Caixa;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.R;
import quameza.pdvs_.Session;
import quameza.pdvs_.util.Util;

public class CaixaAdapter extends ArrayAdapter<Caixa> {
    private List<Caixa> dataSet;
    Context mContext;
    CaixaHelper caixaHelper;
    Session session;
    /**
     * Overwritten on each show call; these fields hold only the last tapped row's event and
     * operator.
     */
    Evento EVENTO;

    Util util ;
    Operador operador;

    // View lookup cache
    private static class ViewHolder {
        TextView uuid,tickets,TotalVendas, evento,operador,data;

    }

    public CaixaAdapter(List<Caixa> data, Context context) {
        super(context, R.layout.adapter_caixa, data);
        this.dataSet = data;
        this.mContext = context;
        caixaHelper = new CaixaHelper(mContext);

    }


    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Caixa dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag
        // A new Util is built on every bind. show() later uses whichever instance the most recent
        // bind left in this field.
        util = new Util(mContext);

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.adapter_caixa, parent, false);

            viewHolder.uuid = convertView.findViewById(R.id.uuid);
            viewHolder.evento = convertView.findViewById(R.id.evento);
            viewHolder.operador = convertView.findViewById(R.id.operador);
            viewHolder.data = convertView.findViewById(R.id.data);
            viewHolder.tickets = convertView.findViewById(R.id.totalTickets);
            viewHolder.TotalVendas = convertView.findViewById(R.id.totalVendas);

            convertView.setTag(viewHolder);
        } else {
            // A recycled row reuses the holder stored in its tag, so no findViewById lookups are
            // needed.
            viewHolder = (ViewHolder) convertView.getTag();
        }


        OperatorsHelper operatorsHelper = new OperatorsHelper(mContext);
        EventHelper eventHelper = new EventHelper(mContext);
        SalesHelper salesHelper = new SalesHelper(mContext);

        // The three helper lookups run again every time a row is bound, including when the list
        // scrolls.
        List<Sale> sales = salesHelper.salesCaixa(dataModel);
        Operador operador = operatorsHelper.operatorID(dataModel.operator);
        Evento evento = eventHelper.eventoById(dataModel.event_id);

        // The ticket count is the number of Sale records found for this caixa.
        viewHolder.tickets.setText(String.valueOf(sales.size()));

        Double total = 0.0 ;

        // Adds up the prices. For example, sales priced 5.0 and 7.5 give a total of 12.5, which
        // Util then rounds to two decimals and turns into text after "R$ ".
        for(Sale s : sales){
            total = total + s.price;

        }
        viewHolder.TotalVendas.setText("R$ " + Util.converterDoubleString( Util.converterDoubleDoisDecimais(total) ) );


        viewHolder.uuid.setText(dataModel.uuid);

        viewHolder.evento.setText(evento.title);
        viewHolder.evento.setTag(position);

       viewHolder.operador.setText(operador.name);
       // Expects created in the form "YYYY-MM-DD hh:mm:ss". The first split gives [YYYY, MM, "DD
       // hh:mm:ss"], and the second split separates DD from the time, giving "DD/MM/YYYY -
       // hh:mm:ss". A value with fewer than two dashes or no space throws
       // ArrayIndexOutOfBoundsException.
       String[] date = dataModel.created.split("-");
       String[] hora = date[2].split(" ");
        viewHolder.data.setText(hora[0] + "/" + date[1] + "/" + date[0] + " - " + hora[1]);


        // The listener is set again on every bind, so a recycled view opens the row it currently
        // shows, not the row it was first made for.
        viewHolder.evento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(dataModel);
            }
        });


        return convertView;
    }

    private void show(Caixa caixa){

        OperatorsHelper operatorsHelper = new OperatorsHelper(mContext);
        EventHelper eventHelper = new EventHelper(mContext);
        EVENTO = eventHelper.eventoById(caixa.event_id);
        operador = operatorsHelper.operatorID(caixa.operator);
        Log.e("EVENTO",EVENTO.title);

        // Caixa, operator and event are all written to Session before FechamentoActivity starts.
        session = new Session(mContext);
        session.setCaixa(caixa);
        session.setOperator(operador);
        session.setEvent(EVENTO);

        // Uses the util left by the latest getView call.
        util.SetarBoss();

        Intent I = new Intent(mContext, FechamentoActivity.class);
        // origemConfig is always false. fechado is added only when status is 0; for any other
        // status the extra is left out.
        I.putExtra("origemConfig",false);
        if(caixa.status == 0)
        I.putExtra("fechado",true);
        mContext.startActivity(I);
    }
}
