package com.renrivio.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/** Stores the most recent API snapshot and updates local-only Android surfaces. */
final class PhoneSurfaces {
    static final int NOTIFICATION = 4501;
    static final String CHANNEL = "ef_quick_access";
    /**
     * Every entry here and in LABELS, ICONS, TINTS, PROVIDERS and the urls list in intent lines up
     * by position (12 each), e.g. index 2 is "workout", "Entrenamiento", ic_shortcut_workout and
     * FitnessWidget.Workout, so reordering one array means reordering all of them.
     */
    static final String[] KINDS = {"meals", "macros", "workout", "steps", "water",
            "sleep", "habits", "cardio", "conquest", "consistency", "global_consistency",
            "wellbeing"};
    static final String[] LABELS = {"Comidas", "Calorías y macros", "Entrenamiento",
            "Pasos", "Agua", "Sueño", "Hábitos", "Rutas", "Rutas conquista",
            "Consistencia", "Consistencia global", "Bienestar"};
    static final int[] ICONS = {R.drawable.ic_shortcut_meals, R.drawable.ic_shortcut_macros,
            R.drawable.ic_shortcut_workout, R.drawable.ic_stat_steps,
            R.drawable.ic_widget_water, R.drawable.ic_widget_sleep, R.drawable.ic_widget_habits,
            R.drawable.ic_widget_route, R.drawable.ic_widget_conquest, R.drawable.ic_widget_consistency,
            R.drawable.ic_widget_consistency, R.drawable.ic_widget_wellbeing};
    static final int[] TINTS = {0xFF22C55E, 0xFFF59E0B, 0xFF4F8FF7, 0xFFB56FF8,
            0xFF22D3EE, 0xFFA07AF8, 0xFFD4AF37, 0xFF43D6B5, 0xFFFBAD60,
            0xFF30D158, 0xFFA4FF39, 0xFFFF5C80};
    static final Class<?>[] PROVIDERS = {FitnessWidget.Meals.class, FitnessWidget.Macros.class,
            FitnessWidget.Workout.class, FitnessWidget.Steps.class, FitnessWidget.Water.class,
            FitnessWidget.Sleep.class, FitnessWidget.Habits.class, FitnessWidget.Cardio.class,
            FitnessWidget.Conquest.class, FitnessWidget.Consistency.class,
            FitnessWidget.GlobalConsistency.class, FitnessWidget.Wellbeing.class};

    /**
     * Holds the current owner's settings such as lock_enabled and lock_details; it is the same file
     * that prefsFor opens for that owner, where the snapshot lives.
     */
    static SharedPreferences prefs(Context context) {
        return HealthAccount.prefs(context, "ef_phone_surfaces");
    }

    /** Exclusive per-owner cache: one account can never seed another account's UI. */
    private static SharedPreferences prefsFor(Context context, String owner) {
        // URL-safe Base64 keeps '/' and '+' out of the file name, and different owner strings
        // encode to different names, so each account gets its own file.
        String scope = Base64.encodeToString(owner.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE
                | Base64.NO_WRAP);
        return context.getApplicationContext()
                .getSharedPreferences("ef_phone_surfaces_" + scope, Context.MODE_PRIVATE);
    }

    /**
     * An unknown or null kind falls back to index 0 (meals) instead of failing.
     */
    static int index(String kind) {
        for (int i = 0; i < KINDS.length; i++) if (KINDS[i].equals(kind)) return i;
        return 0;
    }

    /**
     * The urls follow the KINDS order; an index outside 0 to 11 throws. NEW_TASK lets widgets and
     * notifications start the activity from outside one, and CLEAR_TOP brings an existing
     * MainActivity forward instead of stacking a new one.
     */
    static Intent intent(Context context, int index) {
        String[] urls = {"Dashboard.php#comidas-list", "Dashboard.php#macros-list",
                "Workouts.php", "Dashboard.php#pasos-panel", "Dashboard.php#dash-hidratacion",
                "Dashboard.php#sueno-modo", "Dashboard.php#habits-panel", "Workouts.php#cardio",
                "Workouts.php#conquest", "Progress.php#cons-body", "Progress.php#cons-body",
                "Dashboard.php#wellbeing-widget"};
        return new Intent(Intent.ACTION_VIEW, Uri.parse("efapp://" + urls[index]), context,
                MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Each index gets its own request code, e.g. index 2 uses 4502, so FLAG_UPDATE_CURRENT
     * refreshes that entry without replacing the others.
     */
    static PendingIntent open(Context context, int index) {
        return PendingIntent.getActivity(context, 4500 + index,
                intent(context, index), PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Opens the workouts page at a specific exercise. */
    static PendingIntent openExercise(Context context, int index, String name) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "efapp://Workouts.php#ex-" + index + "~"
                        + Uri.encode(name == null ? "" : name)), context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is clamped to 4700–4799, e.g. index 150 uses 4799 and -3 uses 4700,
        // which stays clear of the 4500 range.
        return PendingIntent.getActivity(context, 4700 + Math.max(0, Math.min(index, 99)),
                view, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static ShortcutInfo shortcut(Context context, int index) {
        // The id comes from the kind, so republishing replaces the same shortcut; the long label
        // is built from the short one, e.g. "Abrir calorías y macros".
        return new ShortcutInfo.Builder(context, "ef_" + KINDS[index])
                .setShortLabel(LABELS[index])
                .setLongLabel("Abrir " + LABELS[index].toLowerCase(Locale.ROOT))
                .setIcon(Icon.createWithResource(context, ICONS[index]))
                .setIntent(intent(context, index)).build();
    }

    static void installShortcuts(Context context) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null || manager.isRateLimitingActive()) return;
        List<ShortcutInfo> items = new ArrayList<>();
        // Publishes at most the first three kinds (meals, macros, workout), or fewer if the
        // launcher allows fewer per activity.
        for (int i = 0; i < Math.min(3, manager.getMaxShortcutCountPerActivity()); i++)
            items.add(shortcut(context, i));
        try { manager.setDynamicShortcuts(items); } catch (IllegalStateException ignored) {}
    }

    static JSONObject snapshot(Context context) {
        String key = HealthAccount.owner(context);
        // An empty owner means nobody is signed in, so there is nothing to return.
        if (key.isEmpty()) return null;
        try {
            // When nothing is stored, parsing the default fails and the catch returns null.
            JSONObject saved = new JSONObject(prefsFor(context, key).getString("snapshot", ""));
            // The owner is read again after the read, so a sign-out or account switch during the
            // read gives null; the stored user_id must also match the owner, whose form is base
            // URL, "#", user id.
            return key.equals(HealthAccount.owner(context))
                    && key.equals(AppConfig.baseUrl(context) + "#" + saved.optString("user_id"))
                    ? saved : null;
        } catch (Exception ignored) { return null; }
    }

    /** Accepts only a fresh snapshot for the currently signed-in account. */
    static void save(Context context, String key, JSONObject fresh) {
        // The class monitor serialises read/compare/write so a newer snapshot is never overwritten.
        synchronized (PhoneSurfaces.class) {
            // A snapshot is rejected if it lacks generated_at, date or macros, or if it belongs to
            // a different owner or user_id than the one signed in now.
            if (key.isEmpty() || !fresh.has("generated_at") || !fresh.has("date")
                    || !fresh.has("macros") || !key.equals(HealthAccount.owner(context))
                    || !key.equals(AppConfig.baseUrl(context) + "#" + fresh.optString("user_id")))
                return;
            JSONObject current = snapshot(context);
            // Only a strictly older timestamp is rejected, so a snapshot with the same
            // generated_at replaces the stored one.
            if (current != null && current.optLong("generated_at") > fresh.optLong("generated_at"))
                return;
            // When the new snapshot has no global_consistency but the stored one does, the old
            // value is copied into a copy of the new object, so the caller's object is left
            // unchanged; if the copy fails, the new snapshot is stored as it is.
            if (current != null && fresh.isNull("global_consistency")
                    && !current.isNull("global_consistency")) {
                try { fresh = new JSONObject(fresh.toString()).put("global_consistency",
                        current.getJSONObject("global_consistency")); }
                catch (JSONException ignored) {}
            }
            // commit writes synchronously while the lock is held, so the next save compares
            // against this snapshot; a stored sync error is cleared at the same time.
            prefsFor(context, key).edit().putString("snapshot", fresh.toString())
                    .remove("sync_error").commit();
        }
        // Widgets, the notification and the day alarm are updated outside the lock, so these
        // slower calls do not block other saves.
        refresh(context);
        HealthAlarms.scheduleWidgetDay(context);
    }

    static String stamp(JSONObject snapshot) {
        if (snapshot == null) return "Abre la app e inicia sesión para actualizar";
        // Formats generated_at, read as epoch milliseconds, with a Mexican Spanish locale; a
        // missing timestamp reads as 0.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM · HH:mm", new Locale("es", "MX"));
        return "Guardado · " + format.format(new Date(snapshot.optLong("generated_at")));
    }

    /**
     * Errors for an account that is not signed in now are dropped; apply writes in the background
     * before the refresh.
     */
    static void error(Context context, String key, String message) {
        if (key.isEmpty() || !key.equals(HealthAccount.owner(context))) return;
        prefsFor(context, key).edit().putString("sync_error", message).apply();
        refresh(context);
    }

    static String status(Context context) {
        if (HealthAccount.owner(context).isEmpty()) return "Inicia sesión en la app";
        String error = prefs(context).getString("sync_error", "");
        JSONObject item = snapshot(context);
        String stamp = item == null ? "Sin resumen guardado" : stamp(item);
        // With an error, the text reads the error, then " · ", then the stamp text.
        return error.isEmpty() ? stamp : error + " · " + stamp;
    }

    static boolean today(JSONObject item) {
        if (item == null) return false;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        // Today's date is worked out in the snapshot's own timezone, defaulting to
        // America/Mexico_City, so a snapshot counts as current only if its date matches the local
        // date there.
        format.setTimeZone(TimeZone.getTimeZone(
                item.optString("timezone", "America/Mexico_City")));
        return format.format(new Date()).equals(item.optString("date"));
    }

    /**
     * Returns true as soon as any provider class has at least one placed widget.
     */
    static boolean hasWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class<?> provider : PROVIDERS) {
            if (manager.getAppWidgetIds(new ComponentName(context, provider)).length > 0) return true;
        }
        return false;
    }

    static void refresh(Context context) {
        FitnessWidget.updateAll(context);
        notification(context);
    }

    /**
     * Shows or removes the ongoing lock-screen notification; it is cancelled while signed out or
     * while lock_enabled is off, which is the default.
     */
    static void notification(Context context) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Keep it disabled while signed out so another account never sees its excerpt.
        if (HealthAccount.owner(context).isEmpty() || !prefs(context).getBoolean("lock_enabled", false)) {
            manager.cancel(NOTIFICATION);
            return;
        }
        // Creating a channel that already exists only updates its name and description, so this is
        // repeated on every call.
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Accesos en pantalla de bloqueo", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Atajos opcionales a comidas, macros y entrenamiento");
        channel.setShowBadge(false);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        // Returns without posting when notifications are turned off or, on API 33 and above, when
        // POST_NOTIFICATIONS is not granted.
        if (!manager.areNotificationsEnabled() || (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)) return;
        // A lock-screen notification is visible to people near the device, so its detailed
        // calorie/macro excerpt is opt-in. Navigation actions remain available by default.
        boolean detailed = prefs(context).getBoolean("lock_details", false);
        String summary = "Comidas · Calorías y macros · Entrenamiento";
        JSONObject snapshot = snapshot(context);
        // The two FitnessWidget summary lines replace the generic text only when details are
        // enabled and the snapshot's date is today's.
        if (detailed && today(snapshot)) summary = FitnessWidget.summary(snapshot, 1)
                + "\n" + FitnessWidget.summary(snapshot, 2);
        // Public visibility shows the full text on the lock screen; ongoing, silent and alert-once
        // keep updates from making noise or being swiped away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_shortcut_macros).setContentTitle("Essential Fitness")
                .setContentText(summary).setStyle(new NotificationCompat.BigTextStyle().bigText(summary))
                .setOngoing(true).setOnlyAlertOnce(true).setSilent(true).setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setContentIntent(open(context, 0));
        // Adds one action for each of the first three kinds, each opening its own deep link.
        for (int i = 0; i < 3; i++) builder.addAction(ICONS[i], LABELS[i], open(context, i));
        try {
            manager.notify(NOTIFICATION, builder.build());
        } catch (SecurityException ignored) {
            // Permission can be revoked between the preflight check and delivery.
        }
    }
}
