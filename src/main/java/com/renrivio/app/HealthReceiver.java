/*
 * Single broadcast entry point for the health alarms and notification actions. It dispatches each
 * action to the sleep, step, widget or reminder code. The bed and wake alarms re-arm the sleep
 * schedule after handling, and the step snapshot re-arms once its asynchronous read completes.
 */
package com.renrivio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HealthReceiver extends BroadcastReceiver {
    static final String ACTION_BED_REMINDER =
            "com.renrivio.app.SLEEP_BED_REMINDER";
    static final String ACTION_WAKE = "com.renrivio.app.SLEEP_WAKE";
    static final String ACTION_SLEEP_START = "com.renrivio.app.SLEEP_START";
    static final String ACTION_SLEEP_STOP = "com.renrivio.app.SLEEP_STOP";
    static final String ACTION_STEPS_SNAPSHOT = "com.renrivio.app.STEPS_SNAPSHOT";
    static final String ACTION_APP_REMINDER = "com.renrivio.app.APP_REMINDER";
    static final String ACTION_WIDGET_DAY = "com.renrivio.app.WIDGET_DAY";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        // The application context is used because some work outlives this receiver call.
        Context c = context.getApplicationContext();
        switch (intent.getAction()) {
            case ACTION_BED_REMINDER:
                // No bedtime reminder while a night is already being tracked.
                if (SleepTracker.openStart(c) <= 0) {
                    SleepTracker.notifyBedtime(c);
                }
                // Re-armed even when the reminder was suppressed, so the next night still gets
                // one.
                HealthAlarms.scheduleSleep(c);
                break;
            case ACTION_WAKE:
                SleepTracker.notifyWake(c);
                HealthAlarms.scheduleSleep(c);
                break;
            case ACTION_SLEEP_START:
                SleepTracker.start(c, System.currentTimeMillis());
                // Lets an open app screen update to the new sleep state.
                MainActivity.notifyHealthChanged();
                break;
            case ACTION_SLEEP_STOP:
                SleepTracker.stop(c, System.currentTimeMillis());
                MainActivity.notifyHealthChanged();
                break;
            case ACTION_STEPS_SNAPSHOT:
                // Keep the broadcast alive until the step read has finished.
                final PendingResult pr = goAsync();
                // The broadcast stays pending until `finish` runs in the read callback, where the
                // next snapshot is also scheduled.
                StepCounter.readOnce(c, () -> {
                    HealthAlarms.scheduleStepsSnapshot(c);
                    pr.finish();
                });
                break;
            case ACTION_WIDGET_DAY:
                WidgetDay.rollover(c);
                break;
            case ACTION_APP_REMINDER:
                AppReminders.fire(c, intent);
                break;
            // Unknown actions are ignored.
            default:
                break;
        }
    }
}
