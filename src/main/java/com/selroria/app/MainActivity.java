/*
 * Shows the bundled index.html page in a WebView and lets the page's script, through the object
 * named Android, save a job-alert profile and start or stop the daily check run by
 * VagaAlertaWorker. ativarAlerta writes cargo, cidade, habilidades and the activation time under
 * the worker's keys before it calls agendar. cancelarAlerta only calls cancelar and leaves the
 * saved profile in place.
 */
package com.selroria.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Tela principal: a pagina de alerta de vagas num WebView.
 *
 * A pagina chama ativarAlerta e cancelarAlerta pela interface JavaScript "Android".
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The activity itself is exposed, so the page can reach only its @JavascriptInterface
        // methods, and they run on a WebView thread rather than the main thread.
        webView.addJavascriptInterface(this, "Android");
        webView.loadUrl("file:///android_asset/index.html");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 on, posting notifications needs this runtime grant; the answer to
            // request 0 is not read in this class.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }

    /** Guarda o perfil e o momento da ativacao, e agenda a verificacao diaria. */
    @JavascriptInterface
    public void ativarAlerta(String cargo, String cidade, String habilidades) {
        getSharedPreferences(VagaAlertaWorker.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(VagaAlertaWorker.KEY_CARGO, cargo)
                .putString(VagaAlertaWorker.KEY_CIDADE, cidade)
                .putString(VagaAlertaWorker.KEY_HABILIDADES, habilidades)
                .putLong(VagaAlertaWorker.KEY_ATIVADO_EM, System.currentTimeMillis())
                .apply();
        // apply() updates the in-memory preferences at once, so work started by agendar already
        // sees the new profile even if the disk write is still pending.
        VagaAlertaWorker.agendar(this);
    }

    /** Cancela a verificacao diaria. */
    @JavascriptInterface
    public void cancelarAlerta() {
        VagaAlertaWorker.cancelar(this);
    }
}
