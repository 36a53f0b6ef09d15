package com.selroria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private List<WorkInfo> trabalhos() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(VagaAlertaWorker.WORK_NAME).get();
    }

    @Test
    public void abreAPaginaDeAlertaNoWebView() throws Exception {
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertSame(activity, shadowOf(webView).getJavascriptInterface("Android"));
        try (InputStream in = activity.getAssets().open("index.html")) {
            String pagina = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(pagina.contains("Android.ativarAlerta(cargo.value, cidade.value, habilidades.value)"));
            assertTrue(pagina.contains("Android.cancelarAlerta()"));
        }
    }

    @Test
    public void ativarGuardaOPerfilEAgendaUmaVez() throws Exception {
        long antes = System.currentTimeMillis();
        activity.ativarAlerta("Desenvolvedor Java", "Recife", "Spring, SQL");
        activity.ativarAlerta("Desenvolvedor Java", "Recife", "Spring, SQL");

        SharedPreferences prefs = app.getSharedPreferences(VagaAlertaWorker.PREFS_NAME, Context.MODE_PRIVATE);
        assertEquals("Desenvolvedor Java", prefs.getString(VagaAlertaWorker.KEY_CARGO, null));
        assertEquals("Recife", prefs.getString(VagaAlertaWorker.KEY_CIDADE, null));
        assertEquals("Spring, SQL", prefs.getString(VagaAlertaWorker.KEY_HABILIDADES, null));
        long ativadoEm = prefs.getLong(VagaAlertaWorker.KEY_ATIVADO_EM, 0);
        assertTrue(ativadoEm >= antes && ativadoEm <= System.currentTimeMillis());

        List<WorkInfo> trabalhos = trabalhos();
        assertEquals(1, trabalhos.size());
        assertEquals(WorkInfo.State.ENQUEUED, trabalhos.get(0).getState());
        assertEquals(TimeUnit.HOURS.toMillis(24), trabalhos.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
    }

    @Test
    public void cancelarCancelaAVerificacao() throws Exception {
        activity.ativarAlerta("Analista", "", "");
        activity.cancelarAlerta();
        assertEquals(WorkInfo.State.CANCELLED, trabalhos().get(0).getState());
    }
}
