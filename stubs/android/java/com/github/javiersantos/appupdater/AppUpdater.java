// Stand-in for the AppUpdater library (not on the registry): start() reads the update JSON
// {"latestVersion", "latestVersionCode", "url", "releaseNotes"} off the main thread and, when that
// version is newer than the installed one, offers the update in a dialog whose update button opens
// "url". Failures (network, bad JSON) are only logged.
package com.github.javiersantos.appupdater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import com.github.javiersantos.appupdater.enums.Duration;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

public class AppUpdater {

    private static final String TAG = "AppUpdater";

    private final Context context;
    private UpdateFrom updateFrom = UpdateFrom.JSON;
    private String updateJSON;
    private Duration duration;
    private String buttonUpdate = "Atualizar";

    public AppUpdater(Context context) {
        this.context = context;
    }

    public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
        this.updateFrom = updateFrom;
        return this;
    }

    public AppUpdater setUpdateJSON(String url) {
        this.updateJSON = url;
        return this;
    }

    public AppUpdater setDuration(Duration duration) {
        this.duration = duration;
        return this;
    }

    public AppUpdater setButtonUpdate(String text) {
        this.buttonUpdate = text;
        return this;
    }

    public void start() {
        // Only JSON is read here. The library can also take the latest version from other sources,
        // such as Google Play or GitHub.
        if (updateFrom != UpdateFrom.JSON || updateJSON == null) {
            Log.e(TAG, "sem JSON de atualizacao");
            return;
        }
        final Handler principal = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(baixar(updateJSON));
                    final String versao = json.getString("latestVersion");
                    final String url = json.getString("url");
                    final String notas = notas(json.opt("releaseNotes"));
                    if (!maisNova(versao, json.optLong("latestVersionCode", -1))) return;
                    principal.post(new Runnable() {
                        @Override
                        public void run() {
                            oferecer(versao, url, notas);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "verificacao de atualizacao falhou: " + e);
                }
            }
        }).start();
    }

    private String baixar(String endereco) throws IOException {
        HttpURLConnection conexao = (HttpURLConnection) new URL(endereco).openConnection();
        conexao.setConnectTimeout(10000);
        conexao.setReadTimeout(10000);
        try {
            if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + conexao.getResponseCode() + " em " + endereco);
            StringBuilder corpo = new StringBuilder();
            BufferedReader leitor = new BufferedReader(new InputStreamReader(conexao.getInputStream(), "UTF-8"));
            String linha;
            while ((linha = leitor.readLine()) != null) corpo.append(linha).append('\n');
            leitor.close();
            return corpo.toString();
        } finally {
            conexao.disconnect();
        }
    }

    private static String notas(Object releaseNotes) {
        if (releaseNotes instanceof JSONArray) {
            JSONArray lista = (JSONArray) releaseNotes;
            StringBuilder texto = new StringBuilder();
            for (int i = 0; i < lista.length(); i++) texto.append("- ").append(lista.optString(i)).append('\n');
            return texto.toString().trim();
        }
        return releaseNotes == null ? "" : releaseNotes.toString();
    }

    /** By versionCode when the JSON gives one, else by the version name compared number by number. */
    private boolean maisNova(String versao, long codigo) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        if (codigo >= 0) {
            long instalado = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
            return codigo > instalado;
        }
        return comparaVersoes(versao, info.versionName == null ? "" : info.versionName) > 0;
    }

    private static int comparaVersoes(String a, String b) {
        String[] pa = a.split("\\D+");
        String[] pb = b.split("\\D+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long na = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long nb = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (na != nb) return na > nb ? 1 : -1;
        }
        return 0;
    }

    private void oferecer(String versao, final String url, String notas) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        String mensagem = "A versão " + versao + " está disponível." + (notas.isEmpty() ? "" : "\n\n" + notas);
        new AlertDialog.Builder(context)
                .setTitle("Atualização disponível")
                .setMessage(mensagem)
                // INDEFINITE: the offer stays until one of its buttons is pressed.
                .setCancelable(duration != Duration.INDEFINITE)
                .setPositiveButton(buttonUpdate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("Agora não", null)
                .show();
    }
}
