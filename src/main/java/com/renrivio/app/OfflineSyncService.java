/*
 * Keeps an on-device SQLite outbox of pending server writes, keyed by owner (server base URL plus
 * "#" plus user id) and operation id, and replays them through a persisted JobScheduler job.
 * enqueue validates and stores a row, then calls schedule; the job thread runs upload, which
 * checks the session, posts each unblocked row in created order and deletes it on success or marks
 * it blocked on a coded rejection. Widget code reads pending rows through widgetPending, confirm
 * removes a row when its result arrives by another path, and dismissWidgetErrors unblocks rows.
 * Row deletions and the widget acknowledgement run together under WidgetActions.LOCK.
 */
package com.renrivio.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues authenticated offline writes on the phone and replays them to the server once a network is available.
 */
public final class OfflineSyncService extends JobService {
    /**
     * Fixed job id, so at most one sync job is pending; schedule checks getPendingJob with it
     * before scheduling again.
     */
    private static final int JOB_ID = 4301;
    /**
     * Written by onStopJob on the main thread and read by the worker thread through the supplier
     * passed to upload, hence volatile.
     */
    private volatile boolean stopped;

    /**
     * Returns true when the row is queued or an identical row already was; any parse failure,
     * missing field or mismatch returns false through the catch.
     */
    static boolean enqueue(Context c, String json) {
        try (Store store = new Store(c)) {
            JSONObject r = new JSONObject(json);
            String owner = HealthAccount.owner(c);
            String actionUser = r.getString("uid");
            String id = r.getString("id");
            String path = r.getString("path");
            // The action's uid must match the signed-in owner for the current base URL, the id
            // must be 16 to 80 letters, digits, underscores or hyphens, and the path must be one
            // of the listed endpoint actions.
            if (!owner.equals(AppConfig.baseUrl(c) + "#" + actionUser) || !id.matches("[a-zA-Z0-9_-]{16,80}")
                    || !path.matches("/api/(workouts/(cardio|sets)\\.php\\?action=log"
                            + "|nutrition/water\\.php\\?action=(add|remove)"
                            + "|nutrition/meals\\.php\\?action=(complete|uncomplete|set_done)"
                            + "|progress/(weight|sleep)\\.php\\?action=log"
                            + "|habits\\.php\\?action=(set_done|toggle))"))
                return false;
            // Only checks that "body" is an object; if it is absent the exception makes the call
            // return false.
            r.getJSONObject("body");
            // Water additions queued without a widget tag get one, dated by the day recorded_at
            // falls on in the America/Mexico_City zone, which can differ from its UTC date.
            if (r.optJSONObject("widget") == null && path.equals("/api/nutrition/water.php?action=add")) {
                JSONObject body = r.getJSONObject("body");
                LocalDate day = Instant.parse(body.getString("recorded_at"))
                        .atZone(ZoneId.of("America/Mexico_City")).toLocalDate();
                r.put("widget", new JSONObject().put("kind", "water").put("date", day.toString()));
                json = r.toString();
            }
            ContentValues v = new ContentValues();
            v.put("owner", owner);
            v.put("id", id);
            v.put("payload", json);
            // A missing or non-numeric "created" throws and rejects the action; this value fixes
            // the replay order.
            v.put("created", r.getLong("created"));
            // CONFLICT_IGNORE makes insert return -1 when (owner, id) is already present, leaving
            // the stored payload unchanged.
            if (store.getWritableDatabase().insertWithOnConflict("outbox", null, v,
                    SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                // The id is already queued for this owner; accept only an exact retry of the same operation.
                try (Cursor existing = store.getReadableDatabase().rawQuery(
                        "SELECT payload FROM outbox WHERE owner=? AND id=?", new String[]{owner, id})) {
                    if (!existing.moveToFirst()) return false;
                    JSONObject queued = new JSONObject(existing.getString(0));
                    // A queued row without a body compares against "", which never equals a
                    // serialized object, so such a row always rejects the new action.
                    if (!(path.equals(queued.optString("path"))
                            && r.getJSONObject("body").toString().equals(queued.optJSONObject("body") == null
                            ? "" : queued.getJSONObject("body").toString()))) return false;
                }
            }
            // Also runs for an accepted duplicate, so a retry still ensures a job is pending.
            schedule(c);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes only for the current owner; an id queued under another owner is left alone.
     */
    static void ack(Context c, String id) {
        try (Store s = new Store(c)) {
            s.getWritableDatabase().delete("outbox", "owner=? AND id=?", new String[]{HealthAccount.owner(c), id});
        }
    }

    /**
     * Removes a row once the server reports success for it, so upload will not send it again;
     * nothing happens if the row is gone or "ok" is not true.
     */
    static void confirm(Context c, String id, String json) {
        // Holding the same lock as upload's success path means the acknowledgement and delete
        // happen once for a row.
        synchronized (WidgetActions.LOCK) {
            String owner = HealthAccount.owner(c);
            try (Store s = new Store(c)) {
                try (Cursor cur = s.getReadableDatabase().rawQuery(
                        "SELECT payload FROM outbox WHERE owner=? AND id=?", new String[]{owner, id})) {
                    if (!cur.moveToFirst()) return;
                    JSONObject response = new JSONObject(json);
                    if (!response.optBoolean("ok")) return;
                    WidgetActions.acknowledged(c, owner, new JSONObject(cur.getString(0)), response);
                    s.getWritableDatabase().delete("outbox", "owner=? AND id=?", new String[]{owner, id});
                }
            } catch (Exception ignored) {
                // Any failure skips the surface refreshes below, as do the early returns inside
                // the lock.
                return;
            }
        }
        PhoneSurfaces.refresh(c);
        MainActivity.notifyWidgetChanged();
    }

    /**
     * Returns rows carrying a "widget" object, in created then rowid order, each with a "blocked"
     * boolean added; a null or empty owner yields an empty array and a read error yields whatever
     * was collected so far.
     */
    static JSONArray widgetPending(Context c, String owner) {
        JSONArray out = new JSONArray();
        if (owner == null || owner.isEmpty()) return out;
        try (Store s = new Store(c);
             Cursor cur = s.getReadableDatabase().rawQuery(
                     "SELECT payload,blocked FROM outbox WHERE owner=? ORDER BY created,rowid",
                     new String[]{owner})) {
            while (cur.moveToNext()) {
                JSONObject row = new JSONObject(cur.getString(0));
                if (row.optJSONObject("widget") != null) {
                    out.put(row.put("blocked", cur.getInt(1) != 0));
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Clears the blocked flag on this owner's blocked widget rows so the next job sends them
     * again; the stored "error" text stays in each payload.
     */
    static void dismissWidgetErrors(Context c) {
        String owner = HealthAccount.owner(c);
        JSONArray rows = widgetPending(c, owner);
        try (Store s = new Store(c)) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null || !row.optBoolean("blocked")) continue;
                ContentValues values = new ContentValues();
                values.put("blocked", 0);
                s.getWritableDatabase().update("outbox", values,
                        "owner=? AND id=?", new String[]{owner, row.optString("id")});
            }
        }
        WidgetActions.changed(c, owner);
        PhoneSurfaces.refresh(c);
        MainActivity.notifyWidgetChanged();
        // Scheduling last lets the unblocked rows be picked up.
        schedule(c);
    }

    /**
     * Schedules only when an owner is signed in and at least one unblocked row exists for it; rows
     * for other owners never trigger a job.
     */
    static void schedule(Context c) {
        if (HealthAccount.owner(c).isEmpty()) return;
        try (Store s = new Store(c); Cursor cur = s.getReadableDatabase().rawQuery(
                "SELECT 1 FROM outbox WHERE owner=? AND blocked=0 LIMIT 1",
                new String[]{HealthAccount.owner(c)})) {
            if (!cur.moveToFirst()) return;
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null || js.getPendingJob(JOB_ID) != null) return;
            // Persisted so the job survives a reboot, waits for any network, and backs off
            // exponentially from 30 seconds when jobFinished asks to reschedule.
            js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, OfflineSyncService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                    .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Reset each run so a stop from an earlier run does not end this one at once.
        stopped = false;
        new Thread(() -> {
            boolean reschedule;
            try {
                // upload returns true when nothing more needs doing, so the reschedule flag is its
                // negation; an exception always reschedules.
                reschedule = !upload(this, () -> stopped);
            } catch (Exception e) {
                reschedule = true;
            }
            // After onStopJob the system already handles rescheduling through its return value, so
            // jobFinished is skipped.
            if (!stopped) jobFinished(params, reschedule);
        }, "ef-offline-sync").start();
        // Work continues on the thread above, so the job stays active until jobFinished.
        return true;
    }

    /**
     * Returning true asks the system to run the job again later.
     */
    @Override public boolean onStopJob(JobParameters params) { stopped = true; return true; }

    /**
     * Static synchronized, so concurrent calls run one after another. Returns true when no
     * reschedule is needed: done, account mismatch, no cookie, or an authentication stop.
     */
    static synchronized boolean upload(Context c, java.util.function.BooleanSupplier stopped)
            throws Exception {
        String owner = HealthAccount.owner(c);
        String base = AppConfig.baseUrl(c);
        // The owner must belong to the current base URL; otherwise nothing is sent and no retry is
        // requested.
        if (!owner.startsWith(base + "#")) return true;
        String uid = owner.substring((base + "#").length());
        String cookie = CookieManager.getInstance().getCookie(base);
        if (cookie == null || cookie.isEmpty()) {
            PhoneSurfaces.error(c, owner, "Abre la app para renovar tu sesión "
                    + "· cambios guardados en el dispositivo");
            return true;
        }
        // A GET to the session endpoint yields the server's user id and CSRF token; a failure
        // reschedules only when the response has "retry" set.
        JSONObject me = request(c, base + "api/offline/session.php", cookie, null, null, null);
        if (!me.optBoolean("ok")) {
            PhoneSurfaces.error(c, owner, me.optString("message", "Abre la app para renovar tu sesión"));
            return !me.optBoolean("retry");
        }
        JSONObject session = me.getJSONObject("data");
        // A session for a different user than the queued owner ends the run without sending
        // anything.
        if (!uid.equals(session.optString("user_id"))) return true;
        String csrf = session.getString("csrf");
        // Order keys of groups that hit a retryable failure in this run; later rows of the same
        // group are skipped so they are not applied ahead of an earlier one.
        java.util.Set<String> blockedGroups = new java.util.HashSet<>();
        String blockedError = null;
        try (Store s = new Store(c); Cursor cur = s.getReadableDatabase().rawQuery(
                "SELECT id,payload FROM outbox WHERE owner=? AND blocked=0 ORDER BY created,rowid",
                new String[]{owner})) {
            while (!stopped.getAsBoolean() && cur.moveToNext()) {
                // The signed-in account or server changed while syncing; stop without touching the queue.
                if (!owner.equals(HealthAccount.owner(c)) || !base.equals(AppConfig.baseUrl(c))) return true;
                String id = cur.getString(0);
                JSONObject r = new JSONObject(cur.getString(1));
                String group = orderKey(r);
                if (blockedGroups.contains(group)) continue;
                // base is joined directly with "api/..." above, so the path's leading slash is
                // dropped to avoid a doubled slash.
                JSONObject response = request(c, base + r.getString("path").substring(1), cookie, r, csrf, uid);
                if (response.optBoolean("ok")) {
                    synchronized (WidgetActions.LOCK) {
                        WidgetActions.acknowledged(c, owner, r, response);
                        s.getWritableDatabase().delete("outbox", "owner=? AND id=?", new String[]{owner, id});
                    }
                    PhoneSurfaces.refresh(c);
                    MainActivity.notifyWidgetChanged();
                    WidgetRefreshService.schedule(c, true);
                    continue;
                }
                // A coded rejection parks the row with blocked=1 and the server message in its
                // payload; schedule and this loop ignore it until dismissWidgetErrors clears the
                // flag.
                if (response.optBoolean("blocked")) {
                    r.put("error", response.optString("message", "Revisa este registro en la app"));
                    ContentValues values = new ContentValues();
                    values.put("blocked", 1);
                    values.put("payload", r.toString());
                    s.getWritableDatabase().update("outbox", values,
                            "owner=? AND id=?", new String[]{owner, id});
                    WidgetActions.changed(c, owner);
                    PhoneSurfaces.refresh(c);
                    MainActivity.notifyWidgetChanged();
                    continue;
                }
                // A plain retryable failure, e.g. status 500 with no error body (retry true, stop
                // false), skips that group and continues with other groups.
                if (!response.optBoolean("stop") && response.optBoolean("retry")) {
                    blockedGroups.add(group);
                    if (blockedError == null) blockedError = response.optString("message", "Cambios guardados · pendiente de conexión");
                    continue;
                }
                // Stop responses end the run: an authentication failure has retry false and
                // returns true, while a 503 or edge challenge has retry true and returns false,
                // rescheduling with backoff.
                PhoneSurfaces.error(c, owner, response.optString(
                        "message", "Cambios guardados · pendiente de conexión"));
                return !response.optBoolean("retry");
            }
            // Any group held back by a retryable failure shows its first message and reschedules.
            if (blockedError != null) {
                PhoneSurfaces.error(c, owner, blockedError);
                return false;
            }
            // Rows still waiting to be sent mean the job has to run again.
            try (Cursor remaining = s.getReadableDatabase().rawQuery(
                    "SELECT 1 FROM outbox WHERE owner=? AND blocked=0 LIMIT 1", new String[]{owner})) {
                if (remaining.moveToFirst()) return false;
            }
        }
        // A stop request during the loop returns false, which onStartJob would pass on as a
        // reschedule.
        return !stopped.getAsBoolean();
    }

    /**
     * Groups actions that touch the same record: the path with complete, uncomplete, set_done or
     * toggle folded into action=state, then the body's id (or exercise_id), set_number and date.
     * Example: path "/api/workouts/sets.php?action=log" with body
     * {"exercise_id":"12","set_number":3} gives "/api/workouts/sets.php?action=log#12#3#".
     */
    static String orderKey(JSONObject row) {
        JSONObject body = row.optJSONObject("body");
        if (body == null) body = new JSONObject();
        String action = row.optString("path").replaceAll("action=(complete|uncomplete|set_done|toggle)$", "action=state");
        String exercise = body.has("id") ? body.optString("id") : body.optString("exercise_id", "");
        return action + "#" + exercise + "#" + body.optString("set_number", "")
                + "#" + body.optString("date", "");
    }

    /**
     * Sends a GET when action is null and a POST of the action's body otherwise, and returns
     * either the server's JSON with "ok" true or a built object with ok false and retry, stop,
     * blocked and message flags.
     */
    private static JSONObject request(Context c, String url, String cookie,
                                      JSONObject action, String csrf, String uid) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(20_000);
            // Redirects are not followed, so a 3xx counts as an authentication failure below.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            AppConfig.browserHeaders(c, conn);
            conn.setUseCaches(false);
            if (action != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-CSRF-Token", csrf);
                // The user id and operation id travel as headers next to the JSON body, which is
                // sent unchanged.
                conn.setRequestProperty("X-EF-User", uid);
                conn.setRequestProperty("X-EF-Operation", action.getString("id"));
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(action.getJSONObject("body").toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // An edge challenge is reported as retryable and stopping, so upload ends the run and
            // reschedules without blocking the row.
            if (EdgeChallenge.is(conn, conn.getResponseCode())) {
                return new JSONObject().put("ok", false).put("retry", true).put("stop", true)
                        .put("blocked", false).put("message", "El servidor está verificando la conexión · cambios guardados");
            }
            java.util.List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
            // Cookies set by the server are written back so the next request and the WebView share
            // the refreshed session.
            if (cookies != null) for (String value : cookies) CookieManager.getInstance().setCookie(url, value);
            int status = conn.getResponseCode();
            try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                for (int n; in != null && (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    // Caps the response at about 2 MB; exceeding it throws, which the job treats
                    // as a reschedule.
                    if (out.size() > 2_000_000) throw new IOException("Sync response too large");
                }
                JSONObject body;
                try {
                    body = new JSONObject(out.toString("UTF-8"));
                } catch (org.json.JSONException ignored) {
                    body = null;
                }
                if (status < 300 && body != null && body.optBoolean("ok")) {
                    // Stamps success with the response Date header, or the device clock when that
                    // header is absent.
                    return body.put("_server_time", conn.getDate() > 0 ? conn.getDate() : System.currentTimeMillis());
                } else {
                    JSONObject err = body == null ? null : body.optJSONObject("error");
                    // A coded API error blocks the record; a 403 whose message points at the session or token
                    // is treated as an authentication problem instead.
                    boolean blocked = err != null && !err.optString("code").isEmpty() && (status == 400
                            || status == 409 || status == 413 || status == 422
                            || (status == 404 && "NOT_FOUND".equals(err.optString("code")))
                            || (status == 403 && !err.optString("message").toLowerCase(Locale.ROOT).matches(
                            ".*(csrf|token|sesión|sesion|login).*")));
                    boolean auth = !blocked && (status == 401 || status == 403
                            || (status >= 300 && status < 400));
                    // A 404 or 405 without a blocking code is reported as a server that needs
                    // updating, still retryable.
                    String message = auth ? "Abre la app para renovar tu sesión · cambios guardados"
                            : !blocked && (status == 404 || status == 405)
                            ? "Falta actualizar el servidor · cambios guardados"
                            : err != null ? err.optString("message", "Servidor no disponible · cambios guardados")
                            : "Servidor no disponible · cambios guardados";
                    // A 502, 503 or 504 is retryable but stops the run, unlike a 500, which only
                    // holds back its group.
                    return new JSONObject().put("ok", false).put("retry", !auth && !blocked)
                            .put("stop", auth || status == 502 || status == 503 || status == 504)
                            .put("blocked", blocked)
                            .put("message", message);
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Holds the outbox table, whose primary key (owner, id) makes a repeated enqueue a no-op
     * insert.
     */
    private static final class Store extends SQLiteOpenHelper {
        Store(Context c) { super(c, "ef_offline.db", null, 2); }
        @Override public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE outbox (owner TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,"
                    + "created INTEGER NOT NULL,blocked INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(owner,id))");
        }
        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Databases older than version 2 have every row unblocked on upgrade.
            if (oldVersion < 2) db.execSQL("UPDATE outbox SET blocked=0");
        }
    }
}
