/*
 * Runs the screen for registering or updating a point-of-sale operator. It prefills the CPF passed
 * by the caller, masks the CPF and phone fields as the user types, and checks the CPF once all its
 * digits are entered. It can also take a camera photo, save it to the media store and keep its
 * file path. On save, Gravar writes the operator through OperatorsHelper, clears the form, stores
 * the operator in Session and returns to ConfigTecnicoActivity with the CPF and the photo path.
 * The header shows the current event from Session.
 */
package quameza.pdvs_;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.util.BaseUrl;
import quameza.pdvs_.util.SincronizarOperadores;
import quameza.pdvs_.util.Util;

public class CadastroOperadorActivity extends AppCompatActivity {
    Button btSalvarOperador;
    Bitmap profile = null;
    TextView tvVersao, btnEnviarFoto;
    TextView tvLocalEvento, tvDataEvento, tvNomeEvento;
    CircleImageView profile_image3;
    SharedPreferences prefs;
    /**
     * pathProfilePic stays null until a camera capture succeeds; whatever it holds is saved as
     * picturelocal and passed back as the localImage extra.
     */
    String cpf_operador, pathProfilePic;
    String name, cel_phone, cpf_sem_mask, endereco;
    EditText edtNomeOperador, edtCpfOperador, edtWhatsapp, edtTelFixo, edtEndereco;
    /**
     * This request code goes out with the camera intent, and onActivityResult checks for it so
     * that results for other requests are ignored.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int PICK_IMAGE_REQUEST = 234;
    String BASE_URL;
    Context ctx;
    Util util;
    Session session;
    ProgressDialog pDialog;
    BaseUrl bu;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_cadastro_operador);

        // The caller's CPF decides, in init, whether the photo button starts enabled.
        cpf_operador = getIntent().getStringExtra("cpf");

        prefs = getSharedPreferences("PREFUSUARIO", MODE_PRIVATE);
        ctx  = this;
        session = new Session(this);
        util = new Util(ctx);
        bu = new BaseUrl(ctx);
        BASE_URL = bu.URL;
        init();
        bts();
    }

    private void init() {
        tvVersao = findViewById(R.id.tvVersao);
        tvLocalEvento = findViewById(R.id.tvLocalEvento);
        tvDataEvento = findViewById(R.id.tvDataEvento);
        tvNomeEvento = findViewById(R.id.tvNomeEvento);

        edtCpfOperador = findViewById(R.id.edtCpfOperador);
        edtNomeOperador = findViewById(R.id.edtNomeOperador);
        edtWhatsapp = findViewById(R.id.edtWhatsapp);
        edtTelFixo = findViewById(R.id.edtTelFixo);
        edtEndereco = findViewById(R.id.edtEndereco);

        profile_image3 = findViewById(R.id.profile_image3);
        btSalvarOperador = findViewById(R.id.btSalvarOperador);
        btnEnviarFoto = findViewById(R.id.btnEnviarFoto);

        // With a CPF already known, a photo can be taken at once. Otherwise the button stays
        // disabled until the CPF field reaches its full masked length in the key listener.
        if(cpf_operador.length() > 0){
            edtCpfOperador.setText(cpf_operador);
            btnEnviarFoto.setEnabled(true);
        }else{
            btnEnviarFoto.setEnabled(false);
        }

        tvVersao.setText(util.version);
        SetarEvento();
    }

    private void SetarEvento(){
        Session session = new Session(this);
        tvNomeEvento.setText(session.EVENTO().title);
        tvLocalEvento.setText(session.EVENTO().local);

        // date_event is split on hyphens and its three parts are shown in reverse order, so A-B-C
        // becomes C/B/A. The value must have at least three parts.
        String[] arrayE = session.EVENTO().date_event.split("-");
        tvDataEvento.setText(arrayE[2] + "/" + arrayE[1] + "/" + arrayE[0]);
    }

    private void bts() {
        btSalvarOperador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SalvarOperador();
            }
        });

        btnEnviarFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchTakePictureIntent(v);
            }
        });

        // Each mask takes a digit limit: 11 for the CPF, 11 for the mobile number with its extra
        // leading digit, and 10 for the landline.
        edtCpfOperador.addTextChangedListener(Mask.insert("###.###.###-##", edtCpfOperador, 11));
        edtWhatsapp.addTextChangedListener(Mask.insert("(##) # ####-####", edtWhatsapp, 11));
        edtTelFixo.addTextChangedListener(Mask.insert("(##) ####-####", edtTelFixo, 10));

        edtCpfOperador.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // 14 is the masked CPF length: 11 digits plus two dots and a hyphen.
                if(edtCpfOperador.getText().length() == 14){
                    btnEnviarFoto.setEnabled(true);
                }
                ValidaCPF();
                // Returning false leaves the key event unconsumed, so the EditText still receives
                // the typed character.
                return false;
            }
        });
    }

    /**
     * After Gravar, cpf_operador holds the masked text read from the field, not the unmasked
     * digits.
     */
    public void voltar() {
        Intent intent = new Intent(this, ConfigTecnicoActivity.class);
        intent.putExtra("cpf", cpf_operador);
        intent.putExtra("localImage", pathProfilePic);
        startActivity(intent);
        finish();
    }

    private void SalvarOperador(){
        // Only checks that each of the five fields has some text. CPF validity is shown as a field
        // error by ValidaCPF and does not block this save.
        if (edtCpfOperador.getText().length() != 0 && edtEndereco.getText().length() != 0 && edtWhatsapp.getText().length() != 0 && edtTelFixo.getText().length() != 0 && edtNomeOperador.getText().length() != 0){
            // Gravar goes back to the settings itself (voltar in its finally).
            Gravar(edtCpfOperador.getText().toString());
            new SincronizarOperadores(ctx, false);
        }else {
            Toast.makeText(ctx, "Necessário preencher todos os dados!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A CPF with fewer than 11 digits is left without an error, so no error appears while the user
     * is still typing.
     */
    private void ValidaCPF(){
        String cpf = Mask.unmask(edtCpfOperador.getText().toString());
        if(cpf.length() == 11) {
            if(!Util.isCPF(cpf)){
                edtCpfOperador.setError("CPF Inválido!");
            }
        }
    }

    private void LimpaCampos(){
        edtNomeOperador.setText("");
        edtCpfOperador.setText("");
        edtTelFixo.setText("");
        edtWhatsapp.setText("");
        edtEndereco.setText("");
        SetarImagemDefault();
    }

    private void SetarImagemDefault(){
        Glide.with(this)
                .load(R.drawable.profile_pic)
                .placeholder(R.drawable.profile_pic)
                .error(R.drawable.profile_pic)
                .override(50, 50)
                .centerCrop()
                .into(profile_image3);
    }

    /**
     * The unmasked CPF is the lookup key. getID supplies the id, and the operator is inserted only
     * when neither that id nor the CPF matches an existing record; otherwise the record is
     * updated.
     */
    private void Gravar(String cpf){
        Operador operador = new Operador();
        OperatorsHelper helper = new OperatorsHelper(ctx);

        String cpf_sem_m = Mask.unmask(cpf);

        try{
            int id = helper.getID(cpf_sem_m);
            boolean Check_OPid = helper.operatorbyID(id);
            boolean Check_OPcpf = helper.operatorbyCPF(cpf_sem_m);

            operador.id = id;
            operador.name = Util.replaceString(edtNomeOperador.getText().toString());
            operador.cpf = cpf_sem_m;
            operador.cel_phone = edtWhatsapp.getText().toString();
            operador.telephone = edtTelFixo.getText().toString();
            operador.endereco = edtEndereco.getText().toString();
            operador.picturelocal = pathProfilePic;
            // Every save clears pictureserver and sets sync to 0, whether it inserts or updates.
            operador.pictureserver = "";
            operador.sync = 0;

            if(!Check_OPid && !Check_OPcpf){
                helper.insertOperador(operador);
                Toast.makeText(ctx, "Operador cadastrado com sucesso!", Toast.LENGTH_SHORT).show();
            }else{
                helper.updateOperador(operador);
                Toast.makeText(ctx, "Operador atualizado com sucesso!", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){e.printStackTrace();}
        finally {
            // The field values must be copied here, before LimpaCampos empties the form and voltar
            // sends cpf_operador on.
            cpf_operador = edtCpfOperador.getText().toString();
            cpf_sem_mask = cpf_sem_m;
            endereco = edtEndereco.getText().toString();
            name = edtNomeOperador.getText().toString();
            cel_phone = edtWhatsapp.getText().toString();
            LimpaCampos();
            voltar();
            session.setOperator(operador);
        }
    }

    /**
     * Does nothing when no installed app can handle the capture intent.
     */
    public void dispatchTakePictureIntent(View view) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            // Without an output URI, the camera app returns only a small bitmap under the "data"
            // extra.
            Bitmap imageBitmap = (Bitmap) extras.get("data");
            profile = imageBitmap;
            profile_image3.setImageBitmap(profile);
            // The bitmap is saved to the media store and the returned content URI is turned into a
            // file path, so that path can be stored with the operator.
            Uri uri = getImageUri(getApplicationContext(), imageBitmap);
            File finalFile = new File(getRealPathFromURI(uri));
            pathProfilePic = finalFile.getPath();
        }
    }

    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // The image is titled with the CPF the screen was opened with. The compressed PNG bytes
        // above are not passed to insertImage.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, cpf_operador, null);
        return Uri.parse(path);
    }

    /**
     * Reads the DATA column from the first row of the query result for the given media URI.
     */
    public String getRealPathFromURI(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        return cursor.getString(idx);
    }

    public String getFileExtension(Uri uri) {

        ContentResolver contentResolver = getContentResolver();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        // Maps the resolver's MIME type to a file extension; for example, "image/png" gives "png".
        return mimeTypeMap.getExtensionFromMimeType(contentResolver.getType(uri));
    }

    /**
     * Back does not simply close this screen: it opens the settings screen through voltar,
     * carrying the CPF and photo path along.
     */
    @Override
    public void onBackPressed() {
        voltar();
    }
}
