/*
 * Robolectric tests for MainActivity and VagaAlertaWorker, each with a fresh test WorkManager and
 * a local HTTP server on the job-search path. The fields status and corpo decide what the server
 * answers, and consultas records each query it receives, so a test sets them before the worker
 * runs and reads them afterwards. Profiles are written through ativar into the same preferences
 * file the activity uses. The worker is either started by the activity's JavaScript methods or run
 * directly through rodar. Posted notifications are read back through Robolectric's
 * NotificationManager shadow.
 */
package com.selroria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(VagaAlertaWorker.PREFS_NAME, 0);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Raw query strings, one per request, in the order they arrive; tests use the count to see
     * whether, and how often, the API was called.
     */
    private final List<String> consultas = new ArrayList<>();
    private HttpServer server;
    /**
     * The status and body that every request gets until a test changes them; the default is 200
     * with an empty results list.
     */
    private int status = 200;
    private String corpo = "{\"results\":[]}";

    @Before
    public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Port 0 lets the OS pick a free port, which is read back for the property below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/api/jobs/br/search/1", troca -> {
            // Stored still percent-encoded, so assertions must use the encoded form.
            consultas.add(troca.getRequestURI().getRawQuery());
            byte[] bytes = corpo.getBytes("UTF-8");
            // The length is the UTF-8 byte count, not the String length, so bodies with accented
            // text are sent whole.
            troca.sendResponseHeaders(status, bytes.length);
            troca.getResponseBody().write(bytes);
            troca.close();
        });
        server.start();
        // The tests count requests on this server, so they depend on the worker taking its API
        // base from this property.
        System.setProperty("adzuna.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for open exchanges; setUp makes a new server for
        // every test.
        server.stop(0);
    }

    /** A resposta da API com uma vaga por titulo; o id de cada uma e o proprio titulo. */
    private void responder(String... titulos) {
        List<String> vagas = new ArrayList<>();
        // Titles go in unescaped, so they must hold no quotes or backslashes; responder("A","B")
        // gives {"results":[{"id":"A","title":"A"},{"id":"B","title":"B"}]}.
        for (String t : titulos) vagas.add("{\"id\":\"" + t + "\",\"title\":\"" + t + "\"}");
        corpo = "{\"results\":[" + String.join(",", vagas) + "]}";
    }

    private void ativar(String cargo, String cidade, String habilidades, long ativadoEm) {
        // commit() writes synchronously, so the worker built next reads these values; ativadoEm
        // lets a test place the activation in the past.
        prefs.edit().putString(VagaAlertaWorker.KEY_CARGO, cargo).putString(VagaAlertaWorker.KEY_CIDADE, cidade)
                .putString(VagaAlertaWorker.KEY_HABILIDADES, habilidades)
                .putLong(VagaAlertaWorker.KEY_ATIVADO_EM, ativadoEm).commit();
    }

    private Result rodar() {
        // Calls doWork directly on this thread, outside WorkManager, so no scheduling or
        // unique-work state is involved.
        return TestListenableWorkerBuilder.from(app, VagaAlertaWorker.class).build().doWork();
    }

    private Set<String> notificados() {
        // A set of texts, so order and repeats are lost; in these tests the text is the job title.
        Set<String> textos = new HashSet<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            textos.add(n.extras.getString(Notification.EXTRA_TEXT));
        }
        return textos;
    }

    private MainActivity activity() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private List<WorkInfo> trabalhos() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(VagaAlertaWorker.WORK_NAME).get();
    }

    @Test
    public void abreAPaginaDeAlertaNoWebView() throws Exception {
        MainActivity activity = activity();
        WebView webView = activity.findViewById(R.id.webview);
        // Robolectric records the URL and the registered interface object, which is this same
        // activity.
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertSame(activity, shadowOf(webView).getJavascriptInterface("Android"));
        String pagina = new String(app.getAssets().open("index.html").readAllBytes(), "UTF-8");
        // Checks the page source for the exact calls, so renaming either method must be matched in
        // index.html.
        assertTrue(pagina.contains("Android.ativarAlerta(cargo.value, cidade.value, habilidades.value)"));
        assertTrue(pagina.contains("Android.cancelarAlerta()"));
    }

    @Test
    public void ativarGuardaOPerfilEAgendaUmaVez() throws Exception {
        long antes = System.currentTimeMillis();
        MainActivity activity = activity();
        activity.ativarAlerta("Desenvolvedor Java", "Recife", "Spring, SQL");
        // A second call must still leave a single unique work, which the size check below expects.
        activity.ativarAlerta("Desenvolvedor Java", "Recife", "Spring, SQL");

        assertEquals("Desenvolvedor Java", prefs.getString(VagaAlertaWorker.KEY_CARGO, null));
        assertEquals("Recife", prefs.getString(VagaAlertaWorker.KEY_CIDADE, null));
        assertEquals("Spring, SQL", prefs.getString(VagaAlertaWorker.KEY_HABILIDADES, null));
        // >= antes because the time is read inside ativarAlerta, after antes was taken.
        assertTrue(prefs.getLong(VagaAlertaWorker.KEY_ATIVADO_EM, 0) >= antes);
        assertEquals(1, trabalhos().size());
        assertEquals(WorkInfo.State.ENQUEUED, trabalhos().get(0).getState());
        // 24 * 3,600,000 = 86,400,000 ms, a repeat interval of one day.
        assertEquals(24 * 3600_000L, trabalhos().get(0).getPeriodicityInfo().getRepeatIntervalMillis());
    }

    @Test
    public void cancelarCancelaAVerificacao() throws Exception {
        MainActivity activity = activity();
        activity.ativarAlerta("Analista", "", "");
        activity.cancelarAlerta();
        assertEquals(WorkInfo.State.CANCELLED, trabalhos().get(0).getState());
    }

    @Test
    public void verificacaoDiariaNotificaVagasCompativeisEOToqueAbreAVaga() {
        corpo = "{\"results\":[{\"id\":\"1\",\"title\":\"Java\",\"redirect_url\":\"https://vagas.example/1\"},"
                + "{\"id\":\"2\",\"title\":\"SQL\"},{\"id\":\"3\",\"title\":\"Vendas\"}]}";
        // WorkManager runs the first period as soon as the work is scheduled.
        activity().ativarAlerta("Desenvolvedor Java", "São Paulo", "Spring, SQL");

        // One request shows the first period ran as soon as the work was scheduled; form encoding
        // turns spaces into + and ã into its UTF-8 bytes %C3%A3.
        assertEquals(1, consultas.size());
        assertTrue(consultas.get(0).contains("&what=Desenvolvedor+Java&where=S%C3%A3o+Paulo"));
        // Vendas is expected to be left out, as it contains no word of the cargo and neither
        // Spring nor SQL.
        assertEquals(Set.of("Java", "SQL"), notificados());
        Set<String> destinos = new HashSet<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Intent abrir = shadowOf(n.contentIntent).getSavedIntent();
            // Job 1 has a redirect_url and is expected to open it; job 2 has none and is expected
            // to open MainActivity.
            destinos.add(abrir.getComponent() == null ? abrir.getDataString() : abrir.getComponent().getClassName());
        }
        assertEquals(Set.of("https://vagas.example/1", MainActivity.class.getName()), destinos);
    }

    @Test
    public void palavrasChaveDoCargoEDeCadaHabilidadeComTresLetrasOuMais() {
        ativar("Analista de TI", "", "java, Go,ux design", System.currentTimeMillis());
        responder("Desenvolvedor JavaScript", "Gerente de TI", "Programador Go", "Web Designer", "Analista de Dados");
        assertEquals(Result.success(), rodar());
        // The expectation traced: words of 3+ letters from the cargo and skills are Analista, java
        // and design, matched case-insensitively inside titles, so JavaScript, Designer and
        // Analista match, while TI, Go and de are too short to count.
        assertEquals(Set.of("Desenvolvedor JavaScript", "Web Designer", "Analista de Dados"), notificados());
    }

    @Test
    public void vagaJaNotificadaNaoENotificadaDeNovo() {
        ativar("Desenvolvedor", "Recife", "", System.currentTimeMillis());
        responder("Desenvolvedor Java");
        rodar();
        nm.cancelAll();
        // cancelAll clears what the first run posted; with two requests but nothing new posted,
        // the id from the first run must have been kept.
        rodar();
        assertEquals(2, consultas.size());
        assertEquals(Set.of(), notificados());
    }

    @Test
    public void cidadeEmBrancoNaoMandaWhere() {
        ativar("Desenvolvedor", "  ", "", System.currentTimeMillis());
        rodar();
        // A city of only spaces is expected to count as empty, leaving out where= entirely.
        assertFalse(consultas.get(0).contains("where="));
    }

    @Test
    public void respostaDiferenteDe200PedeNovaTentativa() {
        ativar("Desenvolvedor", "Recife", "", System.currentTimeMillis());
        status = 500;
        // Any non-200 answer is expected to give retry, so WorkManager will run the work again
        // later.
        assertEquals(Result.retry(), rodar());
    }

    @Test
    public void semAtivacaoOuSemCargoNaoConsulta() {
        assertEquals(Result.success(), rodar());
        ativar(" ", "Recife", "Java", System.currentTimeMillis());
        assertEquals(Result.success(), rodar());
        // Neither a missing profile nor a cargo of only a space may query, yet both runs are
        // expected to succeed rather than retry.
        assertEquals(List.of(), consultas);
    }

    @Test
    public void depoisDeTrintaDiasCancelaELimpaAAtivacao() throws Exception {
        // 30 * 86,400,000 + 60,000 ms puts the activation one minute past 30 days.
        ativar("Desenvolvedor", "Recife", "", System.currentTimeMillis() - 30 * 86_400_000L - 60_000);
        VagaAlertaWorker.agendar(app);
        assertEquals(List.of(), consultas);
        // After the period that agendar starts at once, the activation time is expected to be
        // reset to 0 and the work cancelled.
        assertEquals(0, prefs.getLong(VagaAlertaWorker.KEY_ATIVADO_EM, -1));
        assertEquals(WorkInfo.State.CANCELLED, trabalhos().get(0).getState());
    }

    @Test
    public void guardaNoMaximo60IdsMantendoOsNovos() {
        Set<String> antigos = new HashSet<>();
        for (int i = 0; i < 58; i++) antigos.add("antigo" + i);
        // Writes straight to vagas_notificadas, the key the worker is expected to keep notified
        // ids under.
        prefs.edit().putStringSet("vagas_notificadas", antigos).commit();
        ativar("Desenvolvedor", "Recife", "", System.currentTimeMillis());
        String[] novos = {"Desenvolvedor A", "Desenvolvedor B", "Desenvolvedor C", "Desenvolvedor D", "Desenvolvedor E"};
        responder(novos);
        rodar();
        Set<String> guardados = prefs.getStringSet("vagas_notificadas", null);
        // 58 old ids + 5 new = 63, so three old ids must be dropped to reach 60 while all five new
        // ones are kept.
        assertEquals(60, guardados.size());
        assertTrue(guardados.containsAll(List.of(novos)));
    }
}
