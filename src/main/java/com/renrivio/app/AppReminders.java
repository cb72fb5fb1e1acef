/*
 * Schedules daily local reminders, posts them, and posts server-sent notifications, all gated by a
 * per-account JSON notification policy. set normalizes a JSON array of reminders (id, "HH:mm"
 * time, title, body, url, priority) and stores it in account-scoped preferences. It then calls
 * schedule, which cancels every alarm slot and sets one wake-up alarm per reminder still ahead
 * today, up to 24, each a broadcast to HealthReceiver. fire turns such a broadcast into a
 * notification after checking the policy, then calls schedule again. Channels are created per
 * family and priority by priorityChannel.
 */
package com.renrivio.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppReminders {
    static final String CH = "ef_daily_reminders";
    static final String EXTRA_ID = "id";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_BODY = "body";
    static final String EXTRA_URL = "url";
    static final String EXTRA_PRIORITY = "priority";

    static final String PREFS = "ef_app_reminders";
    private static final String KEY = "reminders";
    /**
     * Alarm request codes run from 7000 to 7023; schedule and cancelAll must use the same range to
     * find each other's alarms.
     */
    private static final int RC_BASE = 7000;
    /**
     * Caps both the number of stored reminders and the number of alarm slots.
     */
    private static final int MAX = 24;

    private AppReminders() {}

    /**
     * The policy is stored only when an owner is set and the text parses as a JSON object; invalid
     * JSON is ignored and the previous policy stays.
     */
    static void setPolicy(Context ctx, String json) {
        if (HealthAccount.owner(ctx).isEmpty()) return;
        try {
            new JSONObject(json);
            HealthAccount.prefs(ctx, PREFS).edit().putString("notification_policy", json).apply();
        } catch (Exception ignored) {}
    }

    /**
     * A missing or unparsable policy yields an empty object, so every opt default below applies.
     */
    private static JSONObject policy(Context ctx) {
        try { return new JSONObject(HealthAccount.prefs(ctx, PREFS).getString("notification_policy", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Example: categories {"nutricion":"high"} gives "high" for nutricion and "normal" for any
     * other category or when categories is absent.
     */
    static String priorityFor(Context ctx, String category) {
        JSONObject cats = policy(ctx).optJSONObject("categories");
        return cats == null ? "normal" : cats.optString(category, "normal");
    }

    /**
     * Orders priorities off -2, silent -1, low 0, high 2; "normal" and any unknown string rank 1.
     */
    private static int rank(String p) {
        if ("off".equals(p)) return -2; if ("silent".equals(p)) return -1; if ("low".equals(p)) return 0;
        return "high".equals(p) ? 2 : 1;
    }

    /**
     * Example: minimum "normal" (rank 1) blocks a category set to "low" (rank 0). Quiet hours
     * compare zero-padded "HH:mm" strings lexically, which orders them correctly. With the default
     * 22:00 to 07:00 the window wraps midnight: "23:15" and "06:59" are quiet, "07:00" is not.
     * Equal start and end make the whole day quiet.
     */
    static boolean allowed(Context ctx, String category) {
        JSONObject p = policy(ctx);
        if (!p.optBoolean("enabled", true)) return false;
        if (rank(priorityFor(ctx, category)) < rank(p.optString("minimum", "low"))) return false;
        if (!p.optBoolean("quiet_enabled", false)) return true;
        String now = new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date());
        String start = p.optString("quiet_start", "22:00"), end = p.optString("quiet_end", "07:00");
        boolean quiet = start.equals(end) || (start.compareTo(end) < 0
                ? now.compareTo(start) >= 0 && now.compareTo(end) < 0
                : now.compareTo(start) >= 0 || now.compareTo(end) < 0);
        return !quiet;
    }

    /**
     * Replaces the whole stored list with its normalized form, so invalid entries never reach
     * schedule.
     */
    static void set(Context ctx, String reminders) {
        if (HealthAccount.owner(ctx).isEmpty()) return;
        JSONArray normalized = normalize(reminders);
        HealthAccount.prefs(ctx, PREFS).edit().putString(KEY, normalized.toString()).apply();
        schedule(ctx);
    }

    /**
     * Cancels the alarms before removing the list; it does not check the owner, so it still works
     * once no account is set.
     */
    static void clear(Context ctx) {
        cancelAll(ctx);
        HealthAccount.prefs(ctx, PREFS).edit().remove(KEY).apply();
    }

    /**
     * Slots are counted only for alarms that were actually set, so a failed setAndAllowWhileIdle
     * leaves its request code for the next reminder. FLAG_UPDATE_CURRENT replaces the extras of an
     * alarm already using that code. Entries without an id are labelled "reminder-" plus their
     * index.
     */
    static void schedule(Context ctx) {
        if (HealthAccount.owner(ctx).isEmpty()) return;
        cancelAll(ctx);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        JSONArray arr = saved(ctx);
        long now = System.currentTimeMillis();
        int slot = 0;
        for (int i = 0; i < arr.length() && slot < MAX; i++) {
            JSONObject r = arr.optJSONObject(i);
            if (r == null) continue;
            String id = r.optString(EXTRA_ID, "reminder-" + i);
            long at = nextAt(r.optString("time", ""), now);
            // nextAt returns 0 for times already passed today, so this one check skips both past
            // times and times less than 30 seconds ahead.
            if (at <= now + 30_000L) continue;
            Intent base = new Intent(ctx, HealthReceiver.class).setAction(HealthReceiver.ACTION_APP_REMINDER)
                    .putExtra(EXTRA_ID, id)
                    .putExtra(EXTRA_TITLE, r.optString(EXTRA_TITLE, "Essential Fitness"))
                    .putExtra(EXTRA_BODY, r.optString(EXTRA_BODY, "Tienes algo pendiente."))
                    .putExtra(EXTRA_URL, r.optString(EXTRA_URL, "Dashboard.php"))
                    .putExtra(EXTRA_PRIORITY, r.optString(EXTRA_PRIORITY, "normal"));
            int rc = RC_BASE + slot;
            PendingIntent pi = PendingIntent.getBroadcast(ctx, rc, base,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                slot++;
            } catch (RuntimeException ignored) {
            }
        }
    }

    static void fire(Context ctx, Intent intent) {
        String id = value(intent.getStringExtra(EXTRA_ID), "");
        // The category comes from the id prefix: "meal-" or "supp-" give nutricion, "workout-"
        // gives entrenamiento, anything else gives reto.
        String category = (id.startsWith("meal-") || id.startsWith("supp-")) ? "nutricion"
                : (id.startsWith("workout-") ? "entrenamiento" : "reto");
        // A blocked reminder still reschedules, so the rest of today's alarms stay registered.
        if (!allowed(ctx, category)) { schedule(ctx); return; }
        String priority = value(intent.getStringExtra(EXTRA_PRIORITY), "normal");
        if ("off".equals(priority) || "silent".equals(priority)) return;
        String channel = priorityChannel(ctx, "ef_daily", "Recordatorios", priority);
        // The raw id may be null; positiveHash then hashes "x", so all notifications without an id
        // share one notification id.
        String tag = intent.getStringExtra(EXTRA_ID);
        String title = value(intent.getStringExtra(EXTRA_TITLE), "Essential Fitness");
        String body = value(intent.getStringExtra(EXTRA_BODY), "Tienes algo pendiente.");
        String url = value(intent.getStringExtra(EXTRA_URL), "Dashboard.php");

        NotificationCompat.Builder note = new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat_sleep)
                .setColor(0xFFD4AF37)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setContentIntent(open(ctx, url));

        try {
            NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
            // The notification id is a hash of the reminder id, so a repeat of the same reminder
            // replaces its previous notification.
            if (nm.areNotificationsEnabled()) nm.notify(positiveHash(tag), note.build());
        } catch (SecurityException ignored) {}
        // The fired time is now in the past, so nextAt skips it and only later reminders are
        // re-armed.
        schedule(ctx);
    }

    static void postServerNotification(Context ctx, String id, String title, String body, String url) {
        postServerNotification(ctx, id, title, body, url, "normal");
    }

    /**
     * Posts only when an owner is set, global_enabled is true, the priority is not off or silent,
     * app notifications and the channel are enabled, and, on Android 13 and later,
     * POST_NOTIFICATIONS is granted. The dedupe key is "alert_" plus the id, or a hash of title
     * plus body when the id is blank, so each key is posted at most once per account preferences.
     */
    static void postServerNotification(Context ctx, String id, String title, String body, String url, String priority) {
        if (HealthAccount.owner(ctx).isEmpty()
                || !HealthAccount.prefs(ctx, PREFS).getBoolean("global_enabled", true)
                || "off".equals(priority) || "silent".equals(priority)) return;
        NotificationManager mgr = ctx.getSystemService(NotificationManager.class);
        String channel = priorityChannel(ctx, "ef_global", "Avisos", priority);
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()
                || mgr.getNotificationChannel(channel).getImportance() == NotificationManager.IMPORTANCE_NONE) return;
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        String key = "alert_" + value(id, "" + positiveHash(title + body));
        if (HealthAccount.prefs(ctx, PREFS).getBoolean(key, false)) return;

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_shortcut_macros)
                .setContentTitle(value(title, "Essential Fitness"))
                .setContentText(value(body, "Tienes una notificación nueva."))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority("high".equals(priority) ? NotificationCompat.PRIORITY_HIGH
                        : ("low".equals(priority) ? NotificationCompat.PRIORITY_LOW
                        : NotificationCompat.PRIORITY_DEFAULT))
                .setDefaults("low".equals(priority) ? 0 : NotificationCompat.DEFAULT_ALL)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(open(ctx, url));
        try {
            mgr.notify("ef_global", positiveHash(HealthAccount.owner(ctx) + key), b.build());
            // The flag is written only after notify succeeds, so a SecurityException leaves the
            // key free to be posted on a later call.
            HealthAccount.prefs(ctx, PREFS).edit().putBoolean(key, true).apply();
        } catch (SecurityException ignored) {}
    }

    /**
     * Keeps the first 24 entries that have a non-empty id and title and a valid time. body may be
     * empty, and url and priority get defaults. A parse error partway through returns the items
     * collected so far.
     */
    private static JSONArray normalize(String raw) {
        JSONArray out = new JSONArray();
        try {
            JSONArray input = new JSONArray(raw == null ? "[]" : raw);
            for (int i = 0; i < input.length() && out.length() < MAX; i++) {
                JSONObject r = input.optJSONObject(i); if (r == null) continue;
                String id = r.optString(EXTRA_ID, ""), time = r.optString("time", "");
                String title = r.optString(EXTRA_TITLE, ""), body = r.optString(EXTRA_BODY, "");
                if (id.isEmpty() || hm(time) == null || title.isEmpty()) continue;
                JSONObject item = new JSONObject();
                item.put(EXTRA_ID, id); item.put("time", time); item.put(EXTRA_TITLE, title);
                item.put(EXTRA_BODY, body); item.put(EXTRA_URL, r.optString(EXTRA_URL, "Dashboard.php"));
                item.put(EXTRA_PRIORITY, r.optString(EXTRA_PRIORITY, "normal"));
                out.put(item);
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static JSONArray saved(Context ctx) {
        try { return new JSONArray(HealthAccount.prefs(ctx, PREFS).getString(KEY, "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Builds the same component and action as schedule; PendingIntent matching ignores extras, so
     * each code cancels whatever reminder sits in that slot.
     */
    private static void cancelAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        for (int i = 0; i < MAX; i++) {
            Intent it = new Intent(ctx, HealthReceiver.class).setAction(HealthReceiver.ACTION_APP_REMINDER);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, RC_BASE + i, it,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
        }
    }

    /**
     * Any priority other than high or low becomes normal, giving ids such as "ef_daily_high".
     * Re-creating an existing channel does not change its importance, so the importance set at
     * first creation and any user change both persist.
     */
    static String priorityChannel(Context ctx, String family, String label, String priority) {
        if (!"high".equals(priority) && !"low".equals(priority)) priority = "normal";
        int importance = "high".equals(priority) ? NotificationManager.IMPORTANCE_HIGH
                        : ("low".equals(priority) ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT);
        String id = family + "_" + priority;
        NotificationManager mgr = ctx.getSystemService(NotificationManager.class);
        NotificationChannel c = new NotificationChannel(id, label + " · " + ("high".equals(priority) ? "prioridad alta" : ("low".equals(priority) ? "prioridad baja" : "prioridad normal")), importance);
        c.setDescription("Prioridad elegida en Configuración de Essential Fitness");
        mgr.createNotificationChannel(c);
        return id;
    }

    private static void ensureChannel(Context ctx) {
        NotificationManager mgr = ctx.getSystemService(NotificationManager.class);
        if (mgr == null) return;
        NotificationChannel c = new NotificationChannel(CH, "Recordatorios de Essential Fitness",
                NotificationManager.IMPORTANCE_DEFAULT);
        c.setDescription("Comidas, entrenamientos, suplementos, habitos y avisos importantes");
        mgr.createNotificationChannel(c);
    }

    /**
     * Example: at 08:00, "07:30" gives 0 and "09:15" gives today at 09:15 local time; there is no
     * roll-over to tomorrow.
     */
    private static long nextAt(String hhmm, long now) {
        int[] hm = hm(hhmm); if (hm == null) return 0;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hm[0]); cal.set(Calendar.MINUTE, hm[1]);
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
        long at = cal.getTimeInMillis();
        return at > now + 30_000L ? at : 0L;
    }

    /**
     * Requires exactly two digits on each side: "7:30" and "24:00" return null, and a null value
     * throws inside the try and also returns null.
     */
    static int[] hm(String value) {
        try {
            if (!value.matches("\\d{2}:\\d{2}")) return null;
            String[] p = value.split(":");
            int h = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]);
            return h >= 0 && h <= 23 && m >= 0 && m <= 59 ? new int[]{h, m} : null;
        } catch (Exception e) { return null; }
    }

    private static PendingIntent open(Context ctx, String url) {
        String target = url == null || url.isEmpty() ? "Dashboard.php" : url;
        Uri uri = target.startsWith("http") || target.startsWith("efapp:")
                ? Uri.parse(target) : Uri.parse("efapp://" + target.replaceFirst("^/+", ""));
        Intent it = new Intent(Intent.ACTION_VIEW, uri, ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(ctx, positiveHash(target), it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Null or blank input hashes "x". Math.abs(Integer.MIN_VALUE) stays negative, hence the
     * mapping to 1.
     */
    private static int positiveHash(String value) {
        byte[] bytes = value(value, "x").getBytes(StandardCharsets.UTF_8);
        int h = new String(bytes, StandardCharsets.UTF_8).hashCode();
        return h == Integer.MIN_VALUE ? 1 : Math.abs(h);
    }

    /**
     * Returns the trimmed text, or the fallback when the text is null or only whitespace.
     */
    private static String value(String raw, String fallback) {
        return raw == null || raw.trim().isEmpty() ? fallback : raw.trim();
    }

    private static String today() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-"
                + cal.get(Calendar.DAY_OF_MONTH);
    }
}
