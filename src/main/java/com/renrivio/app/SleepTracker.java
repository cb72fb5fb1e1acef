package com.renrivio.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nights recorded on the phone, kept per account in "ef_sleep": the open record ("open", epoch ms),
 * finished nights waiting for the web to sync them ("pending") and the schedule the web saved.
 * Notification ids 4101-4104, which HealthAccount.bind cancels.
 */
final class SleepTracker {
    private static final String PREFS = "ef_sleep";
    private static final String CHANNEL_ONGOING = "ef_sleep_ongoing";
    private static final String CHANNEL_REMINDERS = "ef_sleep_reminders";
    private static final int ONGOING = 4101;
    private static final int BEDTIME = 4102;
    private static final int WAKE = 4103;

    private SleepTracker() {}

    static void ensureChannels(Context c) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ONGOING,
                "Descanso en curso", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_REMINDERS,
                "Recordatorios de sueño", NotificationManager.IMPORTANCE_DEFAULT));
    }

    private static SharedPreferences prefs(Context c) { return HealthAccount.prefs(c, PREFS); }

    static long openStart(Context c) { return prefs(c).getLong("open", 0); }

    static synchronized void start(Context c, long now) {
        if (HealthAccount.owner(c).isEmpty() || openStart(c) > 0) return;
        prefs(c).edit().putLong("open", now).commit();
        NotificationManagerCompat.from(c).cancel(BEDTIME);
        restoreNotification(c);
        PhoneSurfaces.refresh(c);
    }

    static synchronized void stop(Context c, long now) {
        long start = openStart(c);
        if (start <= 0) return;
        JSONArray nights = pending(c);
        try {
            if (now > start) nights.put(new JSONObject().put("start_ms", start).put("end_ms", now));
        } catch (Exception ignored) {}
        prefs(c).edit().remove("open").putString("pending", nights.toString()).commit();
        NotificationManagerCompat.from(c).cancel(ONGOING);
        PhoneSurfaces.refresh(c);
    }

    static JSONArray pending(Context c) {
        try { return new JSONArray(prefs(c).getString("pending", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /** Drops the night that the web has synced. */
    static synchronized void ack(Context c, long startMs) {
        JSONArray nights = pending(c), kept = new JSONArray();
        for (int i = 0; i < nights.length(); i++) {
            JSONObject night = nights.optJSONObject(i);
            if (night != null && night.optLong("start_ms") != startMs) kept.put(night);
        }
        prefs(c).edit().putString("pending", kept.toString()).commit();
    }

    static JSONObject schedule(Context c) {
        try { return new JSONObject(prefs(c).getString("schedule", "")); }
        catch (Exception e) { return null; }
    }

    /** Kept only when it parses as a JSON object, like the reminder policy. */
    static void setSchedule(Context c, String json) {
        try {
            new JSONObject(json);
            prefs(c).edit().putString("schedule", json).commit();
        } catch (Exception ignored) {}
    }

    static int[] hm(String value) { return AppReminders.hm(value); }

    static void restoreNotification(Context c) {
        long start = openStart(c);
        NotificationManagerCompat manager = NotificationManagerCompat.from(c);
        if (HealthAccount.owner(c).isEmpty() || start <= 0) {
            manager.cancel(ONGOING);
            return;
        }
        ensureChannels(c);
        String since = new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(start));
        notify(c, ONGOING, new NotificationCompat.Builder(c, CHANNEL_ONGOING)
                .setSmallIcon(R.drawable.ic_stat_sleep)
                .setContentTitle("Descanso en curso · desde " + since)
                .setContentText("Pulsa «Me desperté» al levantarte")
                .setOngoing(true).setOnlyAlertOnce(true)
                .setContentIntent(PhoneSurfaces.open(c, 5))
                .addAction(0, "Me desperté", FitnessWidget.sleepAction(c, true)));
    }

    static void notifyBedtime(Context c) {
        notify(c, BEDTIME, reminder(c, "Hora de prepararte para dormir", "Marca el inicio de tu descanso")
                .addAction(0, "A dormir", FitnessWidget.sleepAction(c, false)));
    }

    static void notifyWake(Context c) {
        notify(c, WAKE, reminder(c, "Buenos días", "Revisa tu descanso de anoche"));
    }

    /** Both reminders open the app's sleep page. */
    private static NotificationCompat.Builder reminder(Context c, String title, String text) {
        ensureChannels(c);
        return new NotificationCompat.Builder(c, CHANNEL_REMINDERS)
                .setSmallIcon(R.drawable.ic_stat_sleep)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PhoneSurfaces.open(c, 5));
    }

    private static void notify(Context c, int id, NotificationCompat.Builder builder) {
        try {
            NotificationManagerCompat.from(c).notify(id, builder.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS can be missing or revoked.
        }
    }
}
