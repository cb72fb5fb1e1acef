/*
 * Tracks which account owns on-device health data and keeps preferences separate per account.
 * `owner` reads the current owner key. `bind` switches it: it stops the trackers and clears the
 * old owner's notifications and state, commits the new key, then rebuilds alarms, notifications,
 * widgets and jobs. `prefs` derives a preference file name from the owner, so every caller reads
 * the current owner's data.
 */
package com.renrivio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.core.app.NotificationManagerCompat;

import java.nio.charset.StandardCharsets;

final class HealthAccount {
    static String owner(Context c) {
        return c.getSharedPreferences("ef_health_owner", Context.MODE_PRIVATE)
                .getString("owner", "");
    }

    static synchronized boolean bind(Context c, String userId) {
        // Only a positive decimal id without a leading zero binds, for example base URL + "#42";
        // anything else, including null, unbinds.
        String next = userId != null && userId.matches("[1-9][0-9]*")
                ? AppConfig.baseUrl(c) + "#" + userId : "";
        // An unchanged owner returns false and touches nothing.
        if (next.equals(owner(c))) return false;
        // Stop the running trackers before the owner changes.
        StepTrackingService.stop(c);
        CardioLocationService.stop(c);
        prefs(c, StepCounter.PREFS).edit().remove("day").apply();
        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        for (int id = 4101; id <= 4104; id++) nm.cancel(id);
        AppReminders.clear(c);
        GlobalNotifications.clear(c);
        c.getSharedPreferences("ef_health_owner", Context.MODE_PRIVATE)
                .edit().putString("owner", next).commit();
        // "day" is removed again because `prefs` now points at the new owner's file.
        prefs(c, StepCounter.PREFS).edit().remove("day").apply();
        // Rebuild alarms, notifications and widgets for the new owner.
        HealthAlarms.rescheduleAll(c);
        SleepTracker.restoreNotification(c);
        PhoneSurfaces.refresh(c);
        WidgetRefreshService.schedule(c, true);
        GlobalNotifications.schedule(c);
        return true;
    }

    static SharedPreferences prefs(Context c, String name) {
        // Preferences are kept apart per owner.
        String tag = Base64.encodeToString(owner(c).getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP);
        return c.getApplicationContext().getSharedPreferences(name + "_" + tag, Context.MODE_PRIVATE);
    }
}
