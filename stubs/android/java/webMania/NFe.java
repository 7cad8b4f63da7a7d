// Stand-in for the client of the NF-e / NFC-e emission web service (not obtainable). It does the
// service's work locally: checks the request, numbers the note (sequence per model, series and
// environment, kept in SharedPreferences), builds the 44-digit access key (UF, yymm, emitter CNPJ
// from nfe_config, model, series, number, emission type, code, mod-11 digit) and answers
// "aprovado" or the rejection reason. emitirNotaFiscal returns the access key, or "" when the note
// is rejected. ultimaResposta() and notasEmitidas() show what was answered and issued.
package webMania;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import quameza.pdvs_.HelpersDB.NFeHelper;
import quameza.pdvs_.Models.NFeConfig;

public class NFe {

    public static final String APROVADO = "aprovado";
    private static final String TAG = "NFe";
    private static final String PREFS = "nfe_numeracao";
    private static final int SERIE = 1;
    /** 1 = emissão normal. */
    private static final int TIPO_EMISSAO = 1;
    private static final List<String> UFS = Arrays.asList("RO", "AC", "AM", "RR", "PA", "AP", "TO",
            "MA", "PI", "CE", "RN", "PB", "PE", "AL", "SE", "BA", "MG", "ES", "RJ", "SP", "PR", "SC",
            "RS", "MS", "MT", "GO", "DF");
    private static final int[] CODIGOS_UF = {11, 12, 13, 14, 15, 16, 17, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 31, 32, 33, 35, 41, 42, 43, 50, 51, 52, 53};

    private static JSONObject ultimaResposta;
    private static final List<JSONObject> emitidas = new ArrayList<>();

    private final Context context;

    public NFe(Context context) {
        this.context = context;
    }

    /** Last answer given, approved or rejected (null before the first request). */
    public static synchronized JSONObject ultimaResposta() {
        return ultimaResposta;
    }

    /** Every note approved so far, oldest first. */
    public static synchronized List<JSONObject> notasEmitidas() {
        return new ArrayList<>(emitidas);
    }

    public static synchronized void limparEmitidas() {
        emitidas.clear();
        ultimaResposta = null;
    }

    /**
     * The "ambiente" code: 1 = produção, 2 = homologação, from nfe_config.homolog (row id 1). Anything
     * but 1 counts as homologação, so no production note is issued without that setting.
     */
    public int getHomolog() {
        NFeConfig config = new NFeHelper(context).getConfigs();
        return config.homolog == 1 ? 1 : 2;
    }

    public String emitirNotaFiscal(JSONObject nota) throws IOException {
        synchronized (NFe.class) {
            JSONObject resposta = new JSONObject();
            try {
                NFeConfig config = new NFeHelper(context).getConfigs();
                String motivo = valida(nota, config);
                resposta.put("status", motivo == null ? APROVADO : motivo);
                if (motivo != null) {
                    ultimaResposta = resposta;
                    Log.e(TAG, motivo);
                    return "";
                }
                int ambiente = nota.getInt("ambiente");
                int modelo = nota.getInt("modelo") == 1 ? 55 : 65;
                String cnpj = digitos(config.cnpj);
                Date agora = new Date();

                SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String chaveNumero = "numero_" + modelo + "_" + SERIE + "_" + ambiente;
                int numero = prefs.getInt(chaveNumero, 0) + 1;
                // Random-looking 8-digit code taken from the request, the number and the moment.
                int codigo = (int) (Math.abs((long) (nota.toString() + numero + agora.getTime()).hashCode()) % 100000000L);
                String chave43 = String.format(Locale.US, "%02d%s%s%02d%03d%09d%d%08d",
                        codigoUf(config.endereco), new SimpleDateFormat("yyMM", Locale.US).format(agora),
                        cnpj, modelo, SERIE, numero, TIPO_EMISSAO, codigo);
                String chave = chave43 + digitoMod11(chave43);
                if (!prefs.edit().putInt(chaveNumero, numero).commit())
                    throw new IOException("numeracao da nota nao gravada");

                resposta.put("motivo", "Autorizado o uso da NF-e");
                resposta.put("chave", chave);
                resposta.put("numero", numero);
                resposta.put("serie", SERIE);
                resposta.put("modelo", modelo);
                resposta.put("ambiente", ambiente);
                resposta.put("data_emissao", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(agora));
                resposta.put("valor_total", String.format(Locale.US, "%.2f", totalProdutos(nota.getJSONArray("produtos"))));
                resposta.put("valor_pagamento", nota.getJSONObject("pedido").getString("valor_pagamento"));
                resposta.put("cliente", nota.getJSONObject("cliente"));
                resposta.put("produtos", nota.getJSONArray("produtos").length());
                ultimaResposta = resposta;
                emitidas.add(resposta);
                return chave;
            } catch (JSONException e) {
                // valida() has already checked every field read above.
                throw new IOException(e);
            }
        }
    }

    /** The rejection reason, or null when the request can be approved. */
    private String valida(JSONObject nota, NFeConfig config) {
        if (nota == null) return "Rejeição: requisição vazia";
        int ambiente = nota.optInt("ambiente", 0);
        if (ambiente != 1 && ambiente != 2) return "Rejeição: ambiente inválido";
        int modelo = nota.optInt("modelo", 0);
        if (modelo != 1 && modelo != 2) return "Rejeição: modelo inválido";
        if (digitos(config.cnpj).length() != 14) return "Rejeição: CNPJ do emitente não configurado";
        if (codigoUf(config.endereco) == 0) return "Rejeição: UF do emitente não informada no endereço";

        JSONArray produtos = nota.optJSONArray("produtos");
        if (produtos == null || produtos.length() == 0) return "Rejeição: nota sem produtos";
        for (int i = 0; i < produtos.length(); i++) {
            JSONObject produto = produtos.optJSONObject(i);
            if (produto == null) return "Rejeição: produto " + (i + 1) + " inválido";
            if (produto.optString("nome", "").trim().isEmpty()) return "Rejeição: produto " + (i + 1) + " sem nome";
            if (valor(produto.opt("quantidade")) <= 0) return "Rejeição: produto " + (i + 1) + " sem quantidade";
            if (valor(produto.opt("total")) < 0) return "Rejeição: produto " + (i + 1) + " sem valor total";
        }
        if (totalProdutos(produtos) <= 0) return "Rejeição: valor total da nota zerado";

        JSONObject pedido = nota.optJSONObject("pedido");
        if (pedido == null) return "Rejeição: pedido não informado";
        if (valor(pedido.opt("valor_pagamento")) <= 0) return "Rejeição: valor do pagamento não informado";

        JSONObject cliente = nota.optJSONObject("cliente");
        if (cliente == null) return "Rejeição: cliente não informado";
        // An NFC-e may leave the consumer unidentified (empty document); a given one must be whole.
        if (cliente.has("cpf") && digitos(cliente.optString("cpf")).length() != 11)
            return "Rejeição: CPF do destinatário inválido";
        if (cliente.has("cnpj")) {
            int tamanho = digitos(cliente.optString("cnpj")).length();
            if (tamanho != 0 && tamanho != 14) return "Rejeição: CNPJ do destinatário inválido";
        }
        return null;
    }

    private static double totalProdutos(JSONArray produtos) {
        double total = 0;
        for (int i = 0; i < produtos.length(); i++) {
            JSONObject produto = produtos.optJSONObject(i);
            if (produto != null) total += valor(produto.opt("total"));
        }
        return total;
    }

    /** A number sent as number or text, "12.50" or "1.234,56"; -1 when absent or unreadable. */
    private static double valor(Object campo) {
        if (campo instanceof Number) return ((Number) campo).doubleValue();
        if (campo == null) return -1;
        String texto = campo.toString().trim();
        if (texto.contains(",")) texto = texto.replace(".", "").replace(",", ".");
        try {
            return Double.parseDouble(texto);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String digitos(String texto) {
        return texto == null ? "" : texto.replaceAll("\\D", "");
    }

    /** IBGE code of the last state abbreviation in the address ("..., Campinas - SP"), 0 if none. */
    private static int codigoUf(String endereco) {
        if (endereco == null) return 0;
        String[] palavras = endereco.toUpperCase(Locale.ROOT).split("[^A-Z]+");
        for (int i = palavras.length - 1; i >= 0; i--) {
            int posicao = UFS.indexOf(palavras[i]);
            if (posicao >= 0) return CODIGOS_UF[posicao];
        }
        return 0;
    }

    /** Weights 2..9 from the right; remainder 0 or 1 gives 0, else 11 - remainder. */
    private static int digitoMod11(String numero) {
        int soma = 0;
        int peso = 2;
        for (int i = numero.length() - 1; i >= 0; i--) {
            soma += (numero.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }
}
