package quameza.pdvs_.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import quameza.pdvs_.BuildConfig;
import quameza.pdvs_.ConfigTecnicoActivity;
import quameza.pdvs_.HelpersDB.LogHelper;
import quameza.pdvs_.HelpersDB.OperatorsHelper;
import quameza.pdvs_.HelpersDB.SalesHelper;
import quameza.pdvs_.Mask;
import quameza.pdvs_.Models.Evento;
import quameza.pdvs_.Models.LogErros;
import quameza.pdvs_.Models.Operador;
import quameza.pdvs_.Models.Sale;
import quameza.pdvs_.NfcActivity;
import quameza.pdvs_.ProductsActivity;
import quameza.pdvs_.R;
import quameza.pdvs_.SelectActivity;
import quameza.pdvs_.Session;
import quameza.pdvs_.configs.helpers.SuperUserHelper;

/**
 * Shared helpers: the server URLs, the terminal kind, money and text formatting, device ids, the
 * error log and the password dialogs. The URLs, flags and version are set when it is built, so a
 * new instance follows a change of server or event.
 */
public class Util {

    /**
     * Terminal kinds, read from the session event's tipo_terminal:
     * 1 = Gertec (GEDI printer), 2 = GetNet, 3 = Cielo LIO, anything else (0) = a POS with a
     * Bluetooth ESC/POS printer. Without a session event all flags are false.
     */
    private static final int TERMINAL_GERTEC = 1;
    private static final int TERMINAL_GETNET = 2;
    private static final int TERMINAL_CIELO = 3;

    public boolean isGertec = false;
    public boolean isGetNet = false;
    public boolean isCielo = false;

    public String TOKEN = "TOKEN=YOUR_API_TOKEN";
    public String CPF_PAHE = "12345678909";
    public String version;

    public String url_events, url_operators, url_impostos, url_dados_nfe, url_events_store,
            url_products_store, url_sectors_stores, url_sectors, url_categories, url_stores,
            url_products, url_permissions, url_getcard, url_updatecard, url_saleByUuid,
            url_operationByUuid;

    private Context ctx;

    // Kept for the static members called without a Context (getSerialNumber, getIMEI).
    private static Context contexto;

    public Util(Context ctx) {
        this.ctx = ctx;
        lembrarContexto(ctx);

        String BASE = new BaseUrl(ctx).URL;
        url_events = BASE + "app/v0/events?" + TOKEN;
        url_operators = BASE + "app/v0/operators?" + TOKEN;
        url_impostos = BASE + "app/v0/impostos?" + TOKEN;
        url_dados_nfe = BASE + "app/v0/dados-nfe?" + TOKEN;
        url_events_store = BASE + "app/v0/events-store?" + TOKEN;
        url_products_store = BASE + "app/v0/products-store?" + TOKEN;
        url_sectors_stores = BASE + "app/v0/sectors-stores?" + TOKEN;
        url_sectors = BASE + "app/v0/sectors?" + TOKEN;
        url_categories = BASE + "app/v0/categories?" + TOKEN;
        url_stores = BASE + "app/v0/stores?" + TOKEN;
        url_products = BASE + "app/v0/products?" + TOKEN;
        url_permissions = BASE + "app/v0/permissions?" + TOKEN;
        url_getcard = BASE + "app/v0/getcard?" + TOKEN;
        url_updatecard = BASE + "app/v0/updatecard?" + TOKEN;
        // Callers append the uuid itself.
        url_saleByUuid = BASE + "app/v0/saleByUuid?" + TOKEN + "&uuid=";
        url_operationByUuid = BASE + "app/v0/operationByUuid?" + TOKEN + "&uuid=";

        version = BuildConfig.VERSION_NAME;

        Evento evento = new Session(ctx).EVENTO();
        if (evento != null) {
            isGertec = evento.tipo_terminal == TERMINAL_GERTEC;
            isGetNet = evento.tipo_terminal == TERMINAL_GETNET;
            isCielo = evento.tipo_terminal == TERMINAL_CIELO;
        }
    }

    private static void lembrarContexto(Context c) {
        if (c == null) return;
        Context app = c.getApplicationContext();
        contexto = app != null ? app : c;
    }

    /*============================================================================================
     * Money and text
     */

    /**
     * Two decimals, '.' separator, no grouping, whatever the Locale: 1234.5 gives "1234.50". The
     * result is parsed back with Double.parseDouble.
     */
    public static String converterDoubleString(double valor) {
        if (Double.isNaN(valor) || Double.isInfinite(valor)) return String.valueOf(valor);
        return BigDecimal.valueOf(valor).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Rounds half-up to two decimals: 2.675 gives 2.68.
     */
    public static double converterDoubleDoisDecimais(double valor) {
        if (Double.isNaN(valor) || Double.isInfinite(valor)) return valor;
        return BigDecimal.valueOf(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Text for the printers and uploads: accents are removed ("Ação" gives "Acao") and any other
     * character outside printable ASCII, except line breaks, is dropped. null gives "".
     */
    public static String replaceString(String texto) {
        if (texto == null) return "";
        String semAcento = Normalizer.normalize(texto, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        return semAcento.replaceAll("[^\\x20-\\x7E\\n]", "");
    }

    /**
     * Same format as the private copies in the tree; callers split it on "/".
     */
    public static String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Real check-digit validation. Takes 11 digits, or the masked form "###.###.###-##". CPFs with
     * all digits equal are refused.
     */
    public static boolean isCPF(String CPF) {
        if (CPF == null) return false;
        String cpf = CPF.trim();
        if (cpf.matches("\\d{3}\\.\\d{3}\\.\\d{3}-\\d{2}")) cpf = Mask.unmask(cpf);
        if (!cpf.matches("\\d{11}")) return false;

        boolean iguais = true;
        for (int i = 1; i < 11; i++) {
            if (cpf.charAt(i) != cpf.charAt(0)) iguais = false;
        }
        if (iguais) return false;

        int soma = 0;
        for (int i = 0; i < 9; i++) soma += (cpf.charAt(i) - '0') * (10 - i);
        int dig10 = 11 - (soma % 11);
        if (dig10 >= 10) dig10 = 0;

        soma = 0;
        for (int i = 0; i < 10; i++) soma += (cpf.charAt(i) - '0') * (11 - i);
        int dig11 = 11 - (soma % 11);
        if (dig11 >= 10) dig11 = 0;

        return dig10 == cpf.charAt(9) - '0' && dig11 == cpf.charAt(10) - '0';
    }

    /**
     * 11 digits as ###.###.###-##; anything else is returned unchanged.
     */
    public static String cpf_formatado(String cpf) {
        if (cpf == null || !cpf.matches("\\d{11}")) return cpf;
        return cpf.substring(0, 3) + "." + cpf.substring(3, 6) + "." + cpf.substring(6, 9) + "-" + cpf.substring(9, 11);
    }

    /**
     * PNG bytes of the bitmap in Base64 (no line breaks), sent as a data URI.
     */
    public static String convert(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    /*============================================================================================
     * Device
     */

    /**
     * A stable, non-empty device id, part of every sale uuid: the ANDROID_ID, or else an id made
     * once and kept in the "DISPOSITIVO" preferences (which Session.limpar does not clear), or else
     * Build.SERIAL when no Util has been built yet.
     */
    public static String getSerialNumber() {
        String id = null;
        if (contexto != null) {
            try {
                id = Settings.Secure.getString(contexto.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                Log.e("Util", "ANDROID_ID: " + e.getMessage());
            }
            if (id == null || id.trim().isEmpty()) {
                SharedPreferences prefs = contexto.getSharedPreferences("DISPOSITIVO", Context.MODE_PRIVATE);
                id = prefs.getString("serial", "");
                if (id.isEmpty()) {
                    id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                    prefs.edit().putString("serial", id).apply();
                }
            }
        }
        if (id == null || id.trim().isEmpty()) id = Build.SERIAL;
        return id;
    }

    /**
     * The device id shown on the technician screen and sent as dispositivo_id. Apps cannot read the
     * IMEI, so this is the same id as getSerialNumber.
     */
    public static String getIMEI() {
        return getSerialNumber();
    }

    public boolean isOnline() {
        return Connection.Check(ctx);
    }

    public void closeKeyboard(Context context) {
        if (!(context instanceof Activity)) return;
        View view = ((Activity) context).getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /*============================================================================================
     * Logs and files
     */

    /**
     * Stores an error row in the log table (sent later by SincronizarLogs). With enviar the pending
     * rows are sent right away. Never throws.
     */
    public static void gravarLog(Context context, String erro, String linha, String classe, boolean enviar) {
        try {
            lembrarContexto(context);
            Session session = new Session(context);
            LogErros log = new LogErros();
            log.erro = erro;
            log.linha = linha;
            log.classe = classe;
            // Stored with '-' like the other date columns: yyyy-MM-dd HH:mm:ss.
            log.date_log = getDateTime().replace("/", "-");
            Evento evento = session.EVENTO();
            log.evento = evento != null && evento.id != null ? String.valueOf(evento.id) : "";
            log.dispositivo = getSerialNumber();
            Operador operador = session.OPERADOR();
            log.operator_id = operador != null && operador.id != null ? operador.id : 0;
            new LogHelper(context).insertLog(log);

            if (enviar) {
                new SincronizarLogs(context, false);
            }
        } catch (Exception e) {
            Log.e("Util.gravarLog", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Writes the sales as JSON ({"data": [...]}, the fields of the sales upload) to a .txt file:
     * all sales as ddMMyyHHmmss.txt when todas, else the rows of venda uuid as uuid.txt. The folder
     * is the second storage volume's app folder or, without one, the public Downloads folder, as
     * the callers report. Returns false when the file cannot be written.
     */
    public boolean gerarJsonVendas(String uuid, boolean todas) {
        try {
            SalesHelper salesHelper = new SalesHelper(ctx);
            List<Sale> vendas = todas ? salesHelper.salesNotSync_TODAS() : salesHelper.salesByVendaComprovante(uuid);

            JSONArray dados = new JSONArray();
            for (Sale S : vendas) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("operator_id", S.operator_id);
                jsonObject.put("product_id", S.PRODUTO);
                jsonObject.put("price", S.price);
                jsonObject.put("event_id", S.event_id);
                jsonObject.put("tempo", S.datetime);
                jsonObject.put("uuid", S.uuid);
                jsonObject.put("sector_id", S.sector);
                jsonObject.put("store_id", S.store);
                jsonObject.put("caixa_uuid", S.caixa_uuid);
                jsonObject.put("status", S.status);
                jsonObject.put("venda", S.venda);
                dados.put(jsonObject);
            }
            JSONObject json = new JSONObject();
            json.put("data", dados);

            File pasta;
            File[] externos = ContextCompat.getExternalFilesDirs(ctx, null);
            if (externos.length > 1 && externos[1] != null) {
                pasta = externos[1];
            } else {
                pasta = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }
            if (!pasta.exists() && !pasta.mkdirs()) return false;

            String nome = todas ? new SimpleDateFormat("ddMMyyHHmmss", Locale.getDefault()).format(new Date()) : uuid;
            File arquivo = new File(pasta, nome + ".txt");
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(arquivo), StandardCharsets.UTF_8)) {
                writer.write(json.toString());
            }
            return true;
        } catch (Exception e) {
            Log.e("Util.gerarJsonVendas", String.valueOf(e.getMessage()));
            return false;
        }
    }

    /*============================================================================================
     * Navigation and session
     */

    /**
     * Opens the NFC card prompt for tela and finishes the caller (as ConfigTecnicoActivity.showNFC).
     */
    public void showNFC(Context context, String telaabrir) {
        Intent sendIntent = new Intent(context, NfcActivity.class);
        sendIntent.putExtra("open", "open");
        sendIntent.putExtra("tela", telaabrir);
        context.startActivity(sendIntent);
        ((Activity) context).finish();
    }

    /**
     * Goes back to the screen that asked for the NFC gate, with the mapping of
     * NFCReadFragment.onCancel: SelectActivity -> ProductsActivity, ConfigTecnicoActivity ->
     * SelectActivity, Redefinir -> ConfigTecnicoActivity. Any other tela uses intent when given.
     */
    public static void voltarTelaOrigem(String tela, Intent intent, Context context) {
        Intent destino = intent;
        if ("SelectActivity".equals(tela)) {
            destino = new Intent(context, ProductsActivity.class);
        } else if ("ConfigTecnicoActivity".equals(tela)) {
            destino = new Intent(context, SelectActivity.class);
        } else if ("Redefinir".equals(tela)) {
            destino = new Intent(context, ConfigTecnicoActivity.class);
        }
        if (destino == null) return;
        if (context instanceof Activity) {
            context.startActivity(destino);
            ((Activity) context).finish();
        } else {
            destino.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(destino);
        }
    }

    /**
     * The session boss becomes the built-in operator with CPF CPF_PAHE (as
     * ConfigTecnicoActivity.AbrirCaixa).
     */
    public void SetarBoss() {
        Session session = new Session(ctx);
        session.setBoss(new OperatorsHelper(ctx).operatorCPF2(CPF_PAHE));
    }

    /**
     * A "Carregando..." style spinner; the caller leaves the screen right after.
     */
    public static void showDialog(String msg, Context context) {
        ProgressDialog pDialog = new ProgressDialog(context, R.style.AlertStyle);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setMessage(msg);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    /*============================================================================================
     * Password dialogs. Each is one AlertDialog with one EditText (id android.R.id.edit), "OK" and
     * "Cancelar". A wrong entry shows a Toast and does not open the next screen.
     */

    private interface AoConfirmar {
        void confirmar(String texto);
    }

    private static final int SENHA_NUMERICA = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

    private void dialogoSenha(Context context, String titulo, String mensagem, int inputType, final AoConfirmar aoConfirmar) {
        final EditText campo = new EditText(context);
        campo.setId(android.R.id.edit);
        campo.setInputType(inputType);
        campo.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertStyle)
                .setTitle(titulo)
                .setMessage(mensagem)
                .setIcon(R.drawable.icon_p)
                .setView(campo)
                .setPositiveButton("OK", (d, which) -> aoConfirmar.confirmar(campo.getText().toString().trim()))
                .setNegativeButton("Cancelar", (d, which) -> {
                })
                .create();
        dialog.show();
    }

    /**
     * The operator whose pin is the typed text (OperatorsHelper.operatorBoss, as the PIN screens
     * and the NFC gate do), or null. An empty text matches nobody.
     */
    private Operador operadorDaSenha(String senha) {
        if (senha.isEmpty()) return null;
        Operador operador = new OperatorsHelper(ctx).operatorBoss(senha);
        if (operador.id == null || operador.pin == null || !operador.pin.equals(senha)) return null;
        return operador;
    }

    private void abrir(Context context, Intent next) {
        if (next != null) context.startActivity(next);
        if (context instanceof Activity) ((Activity) context).finish();
    }

    private void recusar(Context context, String mensagem) {
        Toast.makeText(context, mensagem, Toast.LENGTH_LONG).show();
    }

    /**
     * Chefe de caixa unlock: the pin of an operator who is a boss (boss == 3, the server's 1) or a
     * technician (tecnico == 1). That operator becomes the session boss. flag true also lifts the
     * fraud lock (Session.LIMPARGOLPE): it is true in the fraud-lock flows and on ConfigActivity's
     * continue, which leads to LoginActivity where the lock would stop the login again; false in
     * the offline entry, which only lets the boss through.
     */
    public void showDialogPass(final Context context, final Intent next, final boolean flag) {
        dialogoSenha(context, "Senha do Chefe de caixa", "Digite a senha do Chefe de caixa", SENHA_NUMERICA, senha -> {
            Operador boss = operadorDaSenha(senha);
            if (boss != null && ((boss.boss != null && boss.boss == 3) || boss.tecnico == 1)) {
                Session session = new Session(context);
                session.setBoss(boss);
                if (flag) session.LIMPARGOLPE();
                Toast.makeText(context, "Bem Vindo " + boss.name, Toast.LENGTH_SHORT).show();
                abrir(context, next);
            } else {
                recusar(context, "Senha incorreta!");
            }
        });
    }

    /**
     * Boss PIN as the PIN screens check it (SangriaActivity, OpenCashActivity): any operator with
     * that pin, who becomes the session boss. flag as in showDialogPass.
     */
    public void showDialogPIN(final Context context, final Intent next, final boolean flag) {
        dialogoSenha(context, "PIN do Chefe de caixa", "Digite o PIN", SENHA_NUMERICA, senha -> {
            Operador boss = operadorDaSenha(senha);
            if (boss != null) {
                Session session = new Session(context);
                session.setBoss(boss);
                if (flag) session.LIMPARGOLPE();
                abrir(context, next);
            } else {
                recusar(context, "PIN incorreto!");
            }
        });
    }

    /**
     * The keyboard instead of the boss/technician card, with the rules of
     * NFCReadFragment.readFromNFC: a technician passes to any tela, a boss (boss == 3) only to
     * SelectActivity; otherwise "Sem permissão!" and back to the screen of origin.
     */
    public void showDialogPassNFC(final Context context, final Intent next, final String tela) {
        dialogoSenha(context, "Chefe de caixa", "Digite a senha do cartão", SENHA_NUMERICA, senha -> {
            Operador boss = operadorDaSenha(senha);
            boolean permitido = boss != null
                    && (boss.tecnico == 1 || (boss.boss != null && boss.boss == 3 && "SelectActivity".equals(tela)));
            if (permitido) {
                setarBoss(context, boss);
                abrir(context, next);
            } else {
                recusar(context, "Sem permissão!");
                voltarTelaOrigem(tela, null, context);
            }
        });
    }

    /**
     * The reset path: the pin of the built-in operator (CPF_PAHE), who must be a technician, as the
     * Redefinir branch of NFCReadFragment.readFromNFC; then ConfigTecnicoActivity.zerar().
     */
    public void showDialogPassPahe(final Context context) {
        dialogoSenha(context, "Redefinir", "Digite a senha do técnico", SENHA_NUMERICA, senha -> {
            Operador pahe = new OperatorsHelper(ctx).operatorCPF2(CPF_PAHE);
            if (pahe != null && pahe.tecnico == 1 && pahe.pin != null && !senha.isEmpty() && pahe.pin.equals(senha)) {
                setarBoss(context, pahe);
                if (context instanceof Activity) ((Activity) context).finish();
                ConfigTecnicoActivity.zerar();
            } else {
                recusar(context, "Sem permissão!");
                voltarTelaOrigem("Redefinir", null, context);
            }
        });
    }

    private void setarBoss(Context context, Operador boss) {
        Toast.makeText(context, "Bem Vindo " + boss.name, Toast.LENGTH_SHORT).show();
        Session session = new Session(context);
        session.setBoss(boss);
        session.LIMPARGOLPE();
    }

    /**
     * Super-user password (SuperUserHelper, 7243 by default), then next.
     */
    public void showSuperUserPass(final Context context, final Intent next) {
        dialogoSenha(context, "Super Usuário", "Digite a senha de super usuário", SENHA_NUMERICA, senha -> {
            int valor;
            try {
                valor = Integer.parseInt(senha);
            } catch (NumberFormatException e) {
                recusar(context, "Senha incorreta!");
                return;
            }
            if (new SuperUserHelper(context).superUser(valor).id != 0) {
                abrir(context, next);
            } else {
                recusar(context, "Senha incorreta!");
            }
        });
    }

    /**
     * The event password typed must equal the event's senha; then the event data are downloaded
     * (ConfigTecnicoActivity.baixarDados). An event without a password accepts none.
     */
    public void showDialogSenhaEvento(final Context context, String titulo, final String senhaCorreta) {
        dialogoSenha(context, titulo, "Digite a senha do evento",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, senha -> {
                    if (senhaCorreta != null && !senha.isEmpty() && senha.equals(senhaCorreta.trim())) {
                        if (context instanceof ConfigTecnicoActivity) {
                            ((ConfigTecnicoActivity) context).baixarDados();
                        }
                    } else {
                        recusar(context, "Senha do evento incorreta!");
                    }
                });
    }

    /**
     * Issues the NFC-e of a past sale: asks the customer's CPF (11 digits, checked) or CNPJ (14
     * digits), stores it in the session, turns the NFC-e on (session nfe = 1) and starts GerarNFe.
     */
    public void showDialogNFe(final Context context, final String uuidVenda) {
        dialogoSenha(context, "Emitir NFC-e", "CPF ou CNPJ do cliente (somente números)", InputType.TYPE_CLASS_NUMBER, texto -> {
            String documento = Mask.unmask(texto);
            if ((documento.length() == 11 && isCPF(documento)) || documento.length() == 14) {
                Session session = new Session(context);
                session.setCpfCliente(documento);
                session.setNfe(1);
                new GerarNFe(context, uuidVenda);
            } else {
                recusar(context, "CPF/CNPJ inválido!");
            }
        });
    }
}
