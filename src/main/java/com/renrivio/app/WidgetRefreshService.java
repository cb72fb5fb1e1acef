/*
 * Keeps the widget and lock-screen summary current by fetching JSON from the configured server
 * with the web view's stored cookie, then saving it or recording an error message through
 * PhoneSurfaces. schedule sets up a persisted 30-minute periodic job and an optional one-shot job,
 * or cancels both when nothing needs updating. onStartJob runs fetch on a worker thread, and
 * onStopJob flips that run's cancellation flag, shared through the running map, so the thread
 * neither saves nor calls jobFinished. refreshNow runs the same fetch outside the scheduler.
 */
package com.renrivio.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WidgetRefreshService extends JobService {
    /**
     * The two ids differ, so the periodic and one-shot jobs can both be pending at once.
     */
    private static final int PERIODIC = 4601;
    private static final int IMMEDIATE = 4602;
    /**
     * Maps a job id to the cancellation flag of its current run; onStartJob adds it, the worker
     * thread removes it, and onStopJob removes and sets it.
     */
    private final ConcurrentHashMap<Integer, AtomicBoolean> running = new ConcurrentHashMap<>();

    static void schedule(Context context, boolean immediate) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        // Both jobs are cancelled when there is no owner, or when there are no widgets and
        // lock_enabled is false.
        if (HealthAccount.owner(context).isEmpty()
                || (!PhoneSurfaces.hasWidgets(context) && !PhoneSurfaces.prefs(context).getBoolean("lock_enabled", false))) {
            scheduler.cancel(PERIODIC);
            scheduler.cancel(IMMEDIATE);
            return;
        }
        ComponentName component = new ComponentName(context, WidgetRefreshService.class);
        // Scheduling only when nothing is pending keeps repeated calls from resetting the periodic
        // timer.
        if (scheduler.getPendingJob(PERIODIC) == null) {
            scheduler.schedule(new JobInfo.Builder(PERIODIC, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(30 * 60 * 1000L)
                    .setPersisted(true)
                    .build());
        }
        // The 60-second exponential backoff applies only when jobFinished asks for a reschedule.
        if (immediate && scheduler.getPendingJob(IMMEDIATE) == null) {
            scheduler.schedule(new JobInfo.Builder(IMMEDIATE, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(1_500L)
                    .setBackoffCriteria(60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build());
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        AtomicBoolean cancelled = new AtomicBoolean(false);
        running.put(params.getJobId(), cancelled);
        new Thread(() -> {
            boolean retry = false;
            try {
                retry = fetch(this, HealthAccount.owner(this), cancelled);
            } catch (Exception ignored) {
                retry = true;
            } finally {
                // The two-argument remove drops the entry only if it still holds this run's flag,
                // so a newer run with the same id keeps its own.
                running.remove(params.getJobId(), cancelled);
                // Only the one-shot job is rescheduled on failure; the periodic one runs again anyway
                if (!cancelled.get()) jobFinished(params, retry && params.getJobId() == IMMEDIATE);
            }
        }, "ef-widget-refresh").start();
        // Returning true tells the scheduler the work continues on the worker thread.
        return true;
    }

    static void refreshNow(Context context) {
        Context app = context.getApplicationContext();
        String owner = HealthAccount.owner(app);
        // The flag is never set here, so results are always saved, and the retry result is
        // ignored.
        new Thread(() -> fetch(app, owner, new AtomicBoolean(false)), "ef-widget-now").start();
    }

    /** Returns true when the job should be retried. */
    static boolean fetch(Context context, String owner, AtomicBoolean cancelled) {
        if (owner.isEmpty()) return false;
        String baseUrl = AppConfig.baseUrl(context);
        try {
            String cookie = CookieManager.getInstance().getCookie(baseUrl);
            if (cookie == null || cookie.isEmpty()) {
                PhoneSurfaces.error(context, owner, "Abre la app para renovar tu sesión");
                return false;
            }
            // Attempt 0 calls the summary endpoint and attempt 1 the dashboard endpoint; only a
            // 404 on attempt 0 continues the loop.
            for (int attempt = 0; attempt < 2; attempt++) {
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl
                        + (attempt == 0 ? "api/mobile/summary.php" : "api/dashboard_data.php"))
                        .openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                // Redirects are not followed, so a 3xx reaches the check below and is treated as
                // an expired session.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Cookie", cookie);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-cache");
                AppConfig.browserHeaders(context, connection);
                try {
                    int code = connection.getResponseCode();
                    // A stopped run returns here without recording any error.
                    if (cancelled.get()) return false;
                    // Older hosting without the summary endpoint: fall back to the dashboard data
                    if (code == 404 && attempt == 0) continue;
                    // This check comes before the status rules, so a challenge response asks for a
                    // retry instead of showing the session message.
                    if (EdgeChallenge.is(connection, code)) {
                        PhoneSurfaces.error(context, owner, "El servidor está verificando la conexión. Se reintentará");
                        return true;
                    }
                    if (code == 401 || code == 403 || (code >= 300 && code < 400)) {
                        PhoneSurfaces.error(context, owner, "Abre la app para renovar tu sesión");
                        return false;
                    }
                    if (code != 200) {
                        PhoneSurfaces.error(context, owner, code == 404
                                ? "Falta actualizar los archivos del hosting"
                                : "Servidor no disponible (" + code + ")");
                        // Only 5xx and 429 ask for a retry; for example, 503 gives true and 400
                        // gives false.
                        return code >= 500 || code == 429;
                    }
                    try (InputStream stream = connection.getInputStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = stream.read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                            // The limit is 256,000 bytes for the summary and 2,000,000 for the
                            // dashboard; going over throws into the outer catch, which shows an
                            // error and retries.
                            if (output.size() > (attempt == 0 ? 256_000 : 2_000_000)) throw new IOException("Summary too large");
                        }
                        org.json.JSONObject parsed = new org.json.JSONObject(output.toString("UTF-8"));

                        org.json.JSONObject data;
                        if (attempt == 0) {
                            if (!parsed.optBoolean("ok")) throw new IOException("Invalid summary");
                            data = parsed.getJSONObject("data");
                        } else {
                            String userId = connection.getHeaderField("X-EF-User");
                            // Owner keys are built as base URL plus "#" plus user id, so header 42
                            // must match an owner ending in "#42" under the same base URL.
                            if (userId == null || !owner.equals(baseUrl + "#" + userId)) {
                                PhoneSurfaces.error(context, owner, "Abre el Dashboard o actualiza los archivos del hosting");
                                return false;
                            }
                            if (!parsed.has("macros") || !parsed.has("sesionHoy")) {
                                throw new IOException("Invalid dashboard");
                            }
                            org.json.JSONObject existing = parsed.optJSONObject("widget_summary");
                            // A server-built widget_summary is used as is; otherwise one is built
                            // locally, stamped with the response Date header, or with the device
                            // clock when getDate returns 0.
                            if (existing != null) data = existing;
                            else {
                                long serverTimestamp = connection.getDate() > 0
                                        ? connection.getDate() : System.currentTimeMillis();
                                data = WidgetData.fromDashboard(userId, parsed, serverTimestamp);
                            }
                        }
                        // Data from either endpoint must carry these keys before it is saved.
                        if (!data.has("generated_at") || !data.has("date") || !data.has("macros")) {
                            throw new IOException("Incomplete summary");
                        }
                        // This second check covers the summary path, where the user id comes only
                        // from the response body.
                        if (!owner.equals(baseUrl + "#" + data.optString("user_id"))) {
                            PhoneSurfaces.error(context, owner, "La sesión cambió. Abre la app para actualizar");
                            return false;
                        }
                        if (!cancelled.get()) PhoneSurfaces.save(context, owner, data);
                    }
                    // Data that parsed and was saved, or skipped because the run was stopped,
                    // needs no retry.
                    return false;
                } finally {
                    // Runs on every exit, including the continue after a 404.
                    connection.disconnect();
                }
            }
        } catch (Exception error) {
            // Timeouts, parse failures and oversized bodies all end here with a retry; the error
            // text is skipped for stopped runs.
            if (!cancelled.get()) {
                PhoneSurfaces.error(context, owner, "No se pudo actualizar. Se conserva el último resumen");
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Setting the flag makes the worker skip saving and skip jobFinished.
        AtomicBoolean token = running.remove(params.getJobId());
        if (token != null) token.set(true);
        // Returning true asks the scheduler to run the stopped job again.
        return true;
    }
}
