/*
 * Sets the alarms that wake `HealthReceiver`: the bedtime reminder, the wake alert, the nightly
 * step snapshot and the midnight widget rollover. Each scheduler first cancels its previous alarm
 * and then arms only the next occurrence. The receiver calls the matching scheduler again after an
 * alarm fires. Alarms are told apart by action plus request code.
 */
package com.renrivio.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

final class HealthAlarms {
    private static final int RC_BED = 4201;
    private static final int RC_WAKE = 4202;
    private static final int RC_STEPS = 4203;

    private HealthAlarms() {
    }

    static void rescheduleAll(Context c) {
        scheduleSleep(c);
        scheduleStepsSnapshot(c);
        scheduleWidgetDay(c);
    }

    // Local daily bed/wake alerts from the saved sleep schedule.
    static void scheduleSleep(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        // Cancelling first means a disabled or deleted schedule leaves no stale alarm behind.
        cancel(am, c, HealthReceiver.ACTION_BED_REMINDER, RC_BED);
        cancel(am, c, HealthReceiver.ACTION_WAKE, RC_WAKE);

        JSONObject sch = SleepTracker.schedule(c);
        // Only an explicit false for "guardado" disables the alarms.
        if (sch == null || !sch.optBoolean("guardado", true)) {
            return;
        }
        int[] bed = SleepTracker.hm(sch.optString("bedtime", ""));
        int[] wake = SleepTracker.hm(sch.optString("wake_time", ""));
        if (bed == null || wake == null) {
            return;
        }
        boolean[] noches = noches(sch.optJSONArray("days"));
        // The lead is clamped to 0..120 minutes and defaults to 30; for example 200 becomes 120
        // and -5 becomes 0.
        int lead = Math.max(0, Math.min(120, sch.optInt("lead_min", 30)));
        long now = System.currentTimeMillis();

        // The next enabled night that has not already passed.
        if (sch.optBoolean("remind_bed", true)) {
            // Checks today through seven days ahead. The enabled-night test uses the bedtime's own
            // weekday before the lead is subtracted, so bed 00:15 with lead 30 alarms at 23:45 the
            // day before.
            for (int d = 0; d <= 7; d++) {
                Calendar k = at(d, bed);
                if (noches[iso(k)]) {
                    k.add(Calendar.MINUTE, -lead);
                    // The 30-second margin keeps an alarm that is just firing from being re-armed
                    // for the same moment.
                    if (k.getTimeInMillis() > now + 30_000) {
                        set(am, c, HealthReceiver.ACTION_BED_REMINDER, RC_BED, k.getTimeInMillis());
                        break;
                    }
                }
            }
        }
        if (sch.optBoolean("remind_wake", true)) {
            // A wake time before the bedtime belongs to the night that
            // began the previous calendar day.
            long duracion = minutosEntre(bed, wake) * 60_000L;
            for (int d = 0; d <= 7; d++) {
                Calendar k = at(d, wake);
                Calendar noche = Calendar.getInstance();
                noche.setTimeInMillis(k.getTimeInMillis() - duracion);
                if (noches[iso(noche)] && k.getTimeInMillis() > now + 30_000) {
                    set(am, c, HealthReceiver.ACTION_WAKE, RC_WAKE, k.getTimeInMillis());
                    break;
                }
            }
        }
    }

    // Rolls the home widgets over to the new local day at midnight.
    static void scheduleWidgetDay(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        cancel(am, c, HealthReceiver.ACTION_WIDGET_DAY, 4204);
        // Only armed when an owner is bound and widgets exist.
        if (HealthAccount.owner(c).isEmpty() || !PhoneSurfaces.hasWidgets(c)) return;
        set(am, c, HealthReceiver.ACTION_WIDGET_DAY, 4204,
                WidgetDay.nextMidnight(PhoneSurfaces.snapshot(c), System.currentTimeMillis()));
    }

    // A daily step snapshot just before local midnight.
    static void scheduleStepsSnapshot(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        cancel(am, c, HealthReceiver.ACTION_STEPS_SNAPSHOT, RC_STEPS);
        if (!StepCounter.isEnabled(c) || !StepCounter.hasPermission(c)) {
            return;
        }
        // 23:58 today, or tomorrow if that time has already passed.
        Calendar k = at(0, new int[]{23, 58});
        // The same 30-second margin pushes a 23:58 that is too close to the next day.
        if (k.getTimeInMillis() <= System.currentTimeMillis() + 30_000) {
            k.add(Calendar.DAY_OF_YEAR, 1);
        }
        set(am, c, HealthReceiver.ACTION_STEPS_SNAPSHOT, RC_STEPS, k.getTimeInMillis());
    }

    private static void set(AlarmManager am, Context c, String action, int rc, long when) {
        try {
            // RTC_WAKEUP with setAndAllowWhileIdle can fire during Doze but is not exact.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi(c, action, rc));
        } catch (Exception ignored) {
            // Scheduling failures are ignored.
        }
    }

    private static void cancel(AlarmManager am, Context c, String action, int rc) {
        am.cancel(pi(c, action, rc));
    }

    private static PendingIntent pi(Context c, String action, int rc) {
        Intent i = new Intent(c, HealthReceiver.class).setAction(action);
        // The same action and request code give the same PendingIntent, which is what lets
        // `cancel` find the alarm set by `set`.
        return PendingIntent.getBroadcast(c, rc, i,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Calendar at(int d, int[] hm) {
        Calendar k = Calendar.getInstance();
        // The time is set after the day shift, so with d = 0 the result may already be in the
        // past.
        k.add(Calendar.DAY_OF_YEAR, d);
        k.set(Calendar.HOUR_OF_DAY, hm[0]);
        k.set(Calendar.MINUTE, hm[1]);
        k.set(Calendar.SECOND, 0);
        k.set(Calendar.MILLISECOND, 0);
        return k;
    }

    private static int iso(Calendar k) {
        int dow = k.get(Calendar.DAY_OF_WEEK);
        // Maps Calendar's Sunday=1..Saturday=7 to ISO Monday=1..Sunday=7: Sunday (1) gives (6 % 7)
        // + 1 = 7 and Monday (2) gives 1.
        return ((dow + 5) % 7) + 1;
    }

    private static boolean[] noches(JSONArray days) {
        // Index 0 stays unused. A null or empty list enables every night, while a list holding
        // only out-of-range values enables none.
        boolean[] n = new boolean[8];
        if (days == null || days.length() == 0) {
            for (int i = 1; i <= 7; i++) {
                n[i] = true;
            }
            return n;
        }
        for (int i = 0; i < days.length(); i++) {
            int d = days.optInt(i, 0);
            if (d >= 1 && d <= 7) {
                n[d] = true;
            }
        }
        return n;
    }

    private static long minutosEntre(int[] a, int[] b) {
        long m = (b[0] * 60L + b[1]) - (a[0] * 60L + a[1]);
        // Wraps across midnight: 23:00 to 07:00 is 420 - 1380 = -960, plus 1440 = 480, and equal
        // times give a full 1440.
        return m <= 0 ? m + 1440L : m;
    }
}
