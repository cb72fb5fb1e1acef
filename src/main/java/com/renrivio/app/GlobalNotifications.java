/*
 * Polls the server for unread notifications of the bound account and posts new ones. `schedule`
 * keeps a persisted 15-minute periodic job that needs a network, and cancels it when no owner is
 * bound or the owner's "global_enabled" flag is off. `onStartJob` runs a background fetch using
 * the WebView session cookie. It accepts the response only when the X-EF-User header names the
 * same owner, then passes the items to `receive`. `receive` filters them and posts at most three
 * through `AppReminders`. The `stopped` flag is shared between `onStopJob` and the worker thread.
 */
package com.renrivio.app;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GlobalNotifications extends JobService {
    private static final int JOB = 4710;
    /**
     * Written by `onStopJob` and read by the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // The flag defaults to enabled when it was never saved.
        if (HealthAccount.owner(context).isEmpty()
                || !HealthAccount.prefs(context, AppReminders.PREFS)
                        .getBoolean("global_enabled", true)) {
            scheduler.cancel(JOB);
            return;
        }
        // An already pending job is left alone, so repeated calls do not reset its period.
        if (scheduler.getPendingJob(JOB) == null) {
            scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, GlobalNotifications.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15L * 60_000L)
                    .setPersisted(true)
                    .build());
        }
    }

    static synchronized void receive(Context context, String owner, JSONArray notifications) {
        // Items fetched for an owner who is no longer bound are dropped, which covers an account
        // switch during the request.
        if (owner.isEmpty() || !owner.equals(HealthAccount.owner(context))) return;
        int shown = 0;
        // At most three notices are posted per call; skipped entries do not count toward the
        // three.
        for (int i = 0; i < notifications.length() && shown < 3; i++) {
            JSONObject notice = notifications.optJSONObject(i);
            // Read state is accepted as boolean true or integer 1, and a missing "notify" means
            // notify.
            if (notice == null || notice.optBoolean("is_read") || notice.optInt("is_read") == 1
                    || !notice.optBoolean("notify", true)) continue;
            String id = notice.optString("id");
            if (id.isEmpty()) continue;
            String key = "alert_" + id;
            SharedPreferences prefs = HealthAccount.prefs(context, AppReminders.PREFS);
            // Ids whose alert_<id> flag is already true in the owner's preferences are skipped.
            if (prefs.getBoolean(key, false)) continue;
            AppReminders.postServerNotification(context, id, notice.optString("title"),
                    notice.optString("body"), notice.optString("action_url"),
                    notice.optString("priority", "normal"));
            shown++;
        }
    }

    static void enabled(Context context, boolean enabled) {
        // The flag is saved first, so the following `schedule` call sees it and either cancels or
        // registers the job.
        HealthAccount.prefs(context, AppReminders.PREFS).edit().putBoolean("global_enabled", enabled).apply();
        schedule(context);
    }

    static void clear(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            // Only notifications tagged "ef_global" are cancelled; the app's other notifications
            // stay.
            if ("ef_global".equals(notification.getTag())) {
                manager.cancel(notification.getTag(), notification.getId());
            }
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        stopped = false;
        // The owner is captured before the thread starts and compared with the server's reply and
        // again in `receive`.
        String owner = HealthAccount.owner(this);
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                String base = AppConfig.baseUrl(this);
                String cookie = CookieManager.getInstance().getCookie(base);
                // Returning here still runs the finally block, which reports the job finished.
                if (owner.isEmpty() || cookie == null) return;
                connection = (HttpURLConnection) new URL(base
                        + "api/notifications.php?action=list&unread=1").openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                // Redirects are not followed, so a redirected response is not 200 and is
                // discarded.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Cookie", cookie);
                connection.setRequestProperty("Accept", "application/json");
                AppConfig.browserHeaders(this, connection);
                if (connection.getResponseCode() != 200
                        || !owner.equals(base + "#" + connection.getHeaderField("X-EF-User"))) return;
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        body.write(buffer, 0, read);
                        // Bodies over 256,000 bytes abort the read; the exception is swallowed
                        // like every other failure.
                        if (body.size() > 256_000) throw new IOException("Too large");
                    }
                    JSONObject json = new JSONObject(body.toString("UTF-8"));
                    // A job stopped during the download posts nothing.
                    if (stopped || !json.optBoolean("ok")) return;
                    receive(this, owner, json.getJSONObject("data").getJSONArray("items"));
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
                // Skipped after `onStopJob`, because the system has already ended the job; false
                // means no retry of this run.
                if (!stopped) jobFinished(params, false);
            }
        }, "ef-global-alerts").start();
        // True tells the system the work continues on the thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        stopped = true;
        // True asks the system to reschedule the stopped job.
        return true;
    }
}
