/*
 * Dialog that stores the chosen backend server. On Save it maps the checked radio button to a
 * server address and name. It then saves a new active Server record through ServerHelper, using
 * the Context given to newInstance, writes the name into ConfigTecnicoActivity.edtLinkPainel and
 * dismisses itself.
 */
package quameza.pdvs_;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Random;

import quameza.pdvs_.configs.Models.Server;
import quameza.pdvs_.configs.helpers.ServerHelper;

public class ChooseServerFragment extends DialogFragment {

    public static final String TAG = ChooseServerFragment.class.getSimpleName();
    private RadioGroup rgServer;
    private RadioButton rbMaster, rbSlave, rbDev;
    private Button btSalvar;
    /**
     * Static field that newInstance sets and SalvarServer reads, so it is shared by every instance
     * and must be set before Save is pressed.
     */
    static Context context;

    /**
     * Keeps the context in the static field and returns a new dialog without an arguments bundle.
     */
    public static ChooseServerFragment newInstance(Context context) {
        ChooseServerFragment.context = context;
        return new ChooseServerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_server, container, false);

        initViews(view);
        return view;
    }

    private void SalvarServer(String server, String name) {
        Server s = new Server();
        s.server = server;
        s.name = name;
        s.ativo = 1;
        // Each save draws a random id from 0 to 999998, and ativo is always 1.
        s.id = new Random().nextInt(999999);
        ServerHelper helper = new ServerHelper(context);
        helper.save(s);
    }

    private void initViews(View view) {
        rgServer = view.findViewById(R.id.rgServer);
        rbMaster = view.findViewById(R.id.rbMaster);
        rbSlave = view.findViewById(R.id.rbSlave);
        rbDev = view.findViewById(R.id.rbDev);
        btSalvar = view.findViewById(R.id.btSalvar);
        btSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no button is checked, the id is -1, no case matches and nothing is saved, but
                // the dialog still closes.
                int idSelected = rgServer.getCheckedRadioButtonId();
                switch (idSelected) {
                    case R.id.rbDev:
                        SalvarServer("https://dev.backend.example/", "DEV");
                        // Writes to a static view on ConfigTecnicoActivity, so that field must
                        // already point to a live view.
                        ConfigTecnicoActivity.edtLinkPainel.setText("DEV");
                        break;
                    case R.id.rbMaster:
                        SalvarServer("https://master.backend.example/", "MASTER");
                        ConfigTecnicoActivity.edtLinkPainel.setText("MASTER");
                        break;
                    case R.id.rbSlave:
                        SalvarServer("https://slave.backend.example/", "SLAVE");
                        ConfigTecnicoActivity.edtLinkPainel.setText("SLAVE");
                        break;
                }

                ChooseServerFragment.this.dismiss();

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
