package com.renrivio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Reminders and the notification policy the web sets; boot re-arms what alarms and jobs hold. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    @Test
    public void remindersArmFireAndKeepQuietHours() {
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        HealthAccount.bind(Phone.app(), "7");
        AppReminders.set(Phone.app(), "[" + reminder("meal-comida", in(5)) + "," + reminder("workout-pierna", in(6))
                + "," + reminder("reto-agua", "7:30") + "]");
        AlarmManager alarms = Phone.app().getSystemService(AlarmManager.class);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        NotificationManager notifications = Phone.app().getSystemService(NotificationManager.class);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(0));
        Phone.idle();
        assertEquals(1, shadowOf(notifications).size());
        // Quiet hours with the same start and end are quiet all day.
        AppReminders.setPolicy(Phone.app(), "{\"quiet_enabled\":true,\"quiet_start\":\"00:00\",\"quiet_end\":\"00:00\"}");
        notifications.cancelAll();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            shadowOf(alarms).fireAlarm(alarm);
        }
        Phone.idle();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void bootRearmsAlarmsAndJobs() {
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        HealthAccount.bind(Phone.app(), "7");
        Phone.addWidget(FitnessWidget.Steps.class, 250, 170);
        StepCounter.setEnabled(Phone.app(), true);
        SleepTracker.setSchedule(Phone.app(), "{\"bedtime\":\"23:00\",\"wake_time\":\"07:00\"}");
        AlarmManager alarms = Phone.app().getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        android.app.job.JobScheduler jobs = Phone.app().getSystemService(android.app.job.JobScheduler.class);
        jobs.cancelAll();

        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.idle();
        for (String action : new String[]{HealthReceiver.ACTION_BED_REMINDER, HealthReceiver.ACTION_WAKE,
                HealthReceiver.ACTION_STEPS_SNAPSHOT, HealthReceiver.ACTION_WIDGET_DAY}) {
            org.junit.Assert.assertNotNull(action, Phone.alarm(action));
        }
        org.junit.Assert.assertNotNull(jobs.getPendingJob(4710));
        org.junit.Assert.assertNotNull(jobs.getPendingJob(4601));
    }

    private static String in(int minutes) {
        return new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(System.currentTimeMillis() + minutes * 60_000L));
    }

    private static String reminder(String id, String time) {
        return "{\"id\":\"" + id + "\",\"time\":\"" + time + "\",\"title\":\"Recordatorio\",\"body\":\"Toca " + id + "\"}";
    }
}
