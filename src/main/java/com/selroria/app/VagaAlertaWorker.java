/*
 * Checks about once a day for new job listings that match a saved role and skills, and posts a
 * notification for each match. agendar enqueues the periodic work. doWork reads the role, city,
 * skills and activation time from a shared preferences file, fetches up to five listings through
 * buscarVagas, filters them with keywords from montarKeywords and tituloCompatível, and calls
 * notificarVaga for each hit. Notified listing IDs are kept in the same preferences file so later
 * runs skip them. The work only acts once other code has stored a positive activation time and a
 * non-blank role, and it cancels itself 30 days after that time.
 */
package com.selroria.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Worker periodico que verifica vagas novas na Adzuna.
 *
 * Disparado a cada 24 horas pelo WorkManager.
 * Envia notificacao quando encontra vaga compativel nao notificada antes.
 * Para automaticamente 30 dias apos a ativacao.
 */
public class VagaAlertaWorker extends Worker {

    public static final String PREFS_NAME = "cvpro_alerta_prefs";
    public static final String KEY_CARGO = "cargo";
    public static final String KEY_CIDADE = "cidade";
    public static final String KEY_HABILIDADES = "habilidades";
    public static final String KEY_ATIVADO_EM = "avulso_ativado_em";
    private static final String KEY_NOTIFICADOS = "vagas_notificadas";

    private static final String ADZUNA_APP_ID = "YOUR_ADZUNA_APP_ID";
    private static final String ADZUNA_APP_KEY = "YOUR_ADZUNA_APP_KEY";
    private static final String CANAL_ID = "alerta_vagas";
    /**
     * 30 days in milliseconds is 2,592,000,000, which is larger than the int maximum of
     * 2,147,483,647, so the 30L literal keeps the product from overflowing.
     */
    private static final long TRINTA_DIAS_MS = 30L * 24 * 60 * 60 * 1000;
    /**
     * With five results per run, reaching this cap takes at least twelve runs that each find five
     * new matches.
     */
    private static final int MAX_NOTIFICADOS = 60;

    public static final String WORK_NAME = "vaga_alerta_periodic_work";

    public VagaAlertaWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Agenda a verificacao periodica. */
    public static void agendar(Context context) {
        // No constraints are set, so a run without a connection fails in buscarVagas and ends in a
        // retry.
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(VagaAlertaWorker.class, 24, TimeUnit.HOURS)
                .build();
        // The unique name with UPDATE means a second call to agendar updates the existing schedule
        // rather than adding another one.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, work);
    }

    /** Cancela a verificacao. */
    public static void cancelar(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Context ctx = getApplicationContext();
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // Para apos 30 dias
            long ativadoEm = prefs.getLong(KEY_ATIVADO_EM, 0);
            // A zero or missing activation time means the alert is off. The run ends without
            // cancelling, so the schedule stays and each later run exits here.
            if (ativadoEm <= 0) return Result.success();
            if (System.currentTimeMillis() > ativadoEm + TRINTA_DIAS_MS) {
                cancelar(getApplicationContext());
                // Zeroing the time makes any run still queued exit at the check above.
                prefs.edit().putLong(KEY_ATIVADO_EM, 0).apply();
                return Result.success();
            }

            String cargo = prefs.getString(KEY_CARGO, "");
            if (cargo == null || cargo.trim().isEmpty()) return Result.success();

            String cidade = prefs.getString(KEY_CIDADE, "");
            String habilidades = prefs.getString(KEY_HABILIDADES, "");

            JSONArray vagas = buscarVagas(cargo, cidade);
            // Null covers a network error, a non-200 reply or a reply without a results array, and
            // retry lets WorkManager run the work again with backoff. An empty array passes
            // through and ends as success with nothing notified.
            if (vagas == null) return Result.retry();

            Set<String> keywords = montarKeywords(cargo, habilidades);

            // The stored set is copied because the set returned by getStringSet must not be
            // modified. LinkedHashSet keeps the stored IDs ahead of any IDs added in this run.
            Set<String> jaNotificados = new LinkedHashSet<>(
                    prefs.getStringSet(KEY_NOTIFICADOS, new HashSet<>()));

            for (int i = 0; i < vagas.length(); i++) {
                JSONObject vaga = vagas.optJSONObject(i);
                if (vaga == null) continue;

                // A listing without an id is notified but never recorded, so a later run can
                // notify it again.
                String id = vaga.optString("id", null);
                String titulo = vaga.optString("title", "");
                if (titulo.isEmpty()) continue;
                if (id != null && jaNotificados.contains(id)) continue;

                if (tituloCompatível(titulo, keywords)) {
                    String url = vaga.optString("redirect_url", null);
                    notificarVaga(titulo, url);
                    // The id is recorded even when posting failed, because notificarVaga ignores a
                    // SecurityException.
                    if (id != null) jaNotificados.add(id);
                }
            }

            // Limita a quantidade de IDs guardados, removendo os primeiros do conjunto
            while (jaNotificados.size() > MAX_NOTIFICADOS) {
                // Removal starts at the front, where the IDs loaded from preferences sit, so IDs
                // added in this run are dropped last.
                jaNotificados.remove(jaNotificados.iterator().next());
            }
            prefs.edit().putStringSet(KEY_NOTIFICADOS, jaNotificados).apply();

            return Result.success();

        } catch (Throwable t) {
            // Any other failure also ends as success, so WorkManager waits for the next period
            // instead of retrying.
            return Result.success();
        }
    }

    private JSONArray buscarVagas(String cargo, String cidade) {
        HttpURLConnection conn = null;
        try {
            // The base URL can be overridden with the adzuna.url system property, and the request
            // asks for the first page with at most five results. The role is URL-encoded as UTF-8,
            // so "Analista de TI" becomes "Analista+de+TI".
            StringBuilder urlStr = new StringBuilder(
                    System.getProperty("adzuna.url", "https://api.adzuna.com") + "/v1/api/jobs/br/search/1"
                    + "?app_id=" + ADZUNA_APP_ID
                    + "&app_key=" + ADZUNA_APP_KEY
                    + "&results_per_page=5"
                    + "&what=" + URLEncoder.encode(cargo, "UTF-8"));

            // Without a non-blank city, no where parameter is sent and the search is not limited
            // to a place.
            if (cidade != null && !cidade.trim().isEmpty()) {
                urlStr.append("&where=").append(URLEncoder.encode(cidade, "UTF-8"));
            }

            URL url = new URL(urlStr.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            // Any status other than 200, including redirects, becomes null, which doWork turns
            // into a retry.
            if (conn.getResponseCode() != 200) return null;

            StringBuilder sb = new StringBuilder();
            try (InputStream is = conn.getInputStream();
                 BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }

            JSONObject resp = new JSONObject(sb.toString());
            // optJSONArray returns null when results is missing or is not an array.
            return resp.optJSONArray("results");

        } catch (Throwable t) {
            return null;
        } finally {
            // The finally block also runs on the early return for a non-200 status.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Monta o conjunto de palavras-chave para match:
     * tokens do cargo (3+ chars) + tokens de cada habilidade (3+ chars).
     */
    private Set<String> montarKeywords(String cargo, String habilidades) {
        // For example, cargo "Analista de TI" and habilidades "Java, SQL,Go" give {"analista",
        // "java", "sql"}, since "de", "ti" and "go" are shorter than three characters.
        Set<String> keywords = new HashSet<>();
        adicionarTokens(keywords, cargo);
        if (habilidades != null) {
            for (String hab : habilidades.split(",")) {
                adicionarTokens(keywords, hab);
            }
        }
        return keywords;
    }

    private void adicionarTokens(Set<String> keywords, String texto) {
        if (texto == null) return;
        // Trimming before the split stops the leading space in " SQL" from producing an empty
        // token. An empty text yields one empty token, which the length check drops.
        String[] tokens = texto.toLowerCase().trim().split("\\s+");
        for (String t : tokens) {
            if (t.length() >= 3) keywords.add(t);
        }
    }

    /** Vaga compativel se o titulo contem qualquer palavra-chave. */
    private boolean tituloCompatível(String titulo, Set<String> keywords) {
        // This is a substring match on the lowercased title, so the keyword "java" also matches
        // "JavaScript". An empty keyword set matches nothing.
        String t = titulo.toLowerCase();
        for (String k : keywords) {
            if (t.contains(k)) return true;
        }
        return false;
    }

    private void notificarVaga(String titulo, String url) {
        Context ctx = getApplicationContext();
        criarCanalSeNecessario(ctx);

        // With a redirect_url, a tap opens that link in whatever app handles it; without one, a
        // tap opens MainActivity.
        Intent abrir = url != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                : new Intent(ctx, MainActivity.class);
        abrir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the title's hash, so jobs with the same title and link share one
        // PendingIntent. FLAG_IMMUTABLE is required from API 31.
        PendingIntent pi = PendingIntent.getActivity(ctx, titulo.hashCode(), abrir,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, CANAL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Vaga compatível encontrada!")
                .setContentText(titulo)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(titulo))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pi);

        try {
            // The notification id is also the title hash, so a later listing with the same title
            // replaces the one already shown. The SecurityException thrown when the app may not
            // post notifications is ignored.
            NotificationManagerCompat.from(ctx).notify(titulo.hashCode(), nb.build());
        } catch (SecurityException ignored) {
        }
    }

    private void criarCanalSeNecessario(Context ctx) {
        // Notification channels exist only from API 26, and older versions rely on the builder's
        // priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // The channel is created only once, so later edits to its name or description here do not
        // reach installs that already have it.
        if (nm.getNotificationChannel(CANAL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(CANAL_ID,
                "Alerta de Vagas Compatíveis", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Notificacoes de vagas compatíveis com seu currículo.");
        nm.createNotificationChannel(ch);
    }
}
