/*
 * After boot, a clock or time-zone change, or an update of this app, re-arms every schedule the
 * app keeps, since registered alarms do not survive a reboot and wall-clock times shift with the
 * clock.
 */
package com.renrivio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (action == null) return;
        // Any other action falls through and does nothing.
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_TIMEZONE_CHANGED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                HealthAlarms.rescheduleAll(context.getApplicationContext());
                AppReminders.schedule(context.getApplicationContext());
                GlobalNotifications.schedule(context.getApplicationContext());
                OfflineSyncService.schedule(context.getApplicationContext());
                PhoneSurfaces.refresh(context);
                WidgetRefreshService.schedule(context, true);
                SleepTracker.restoreNotification(context);
                // Step tracking is restarted only after a boot, not on time changes or updates.
                if (Intent.ACTION_BOOT_COMPLETED.equals(action)) StepTrackingService.start(context);
                break;
        }
    }
}
