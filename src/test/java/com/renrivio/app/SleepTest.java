/*
 * Drives the sleep features through the app's own entry points and reads the results from
 * Robolectric's shadow notification and alarm managers and from the widget's content description.
 * Every test runs after signedIn, which grants notification permission and binds account "7", so
 * all the sleep state the tests touch belongs to that account. The first test follows one night
 * from the widget's start button, through its stop button, into the pending list and out again
 * through the bridge's acknowledgement. The second arms reminders from a saved schedule and fires
 * them, and the third checks that binding another account clears the night.
 */
package com.renrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Nights from the widget, the notification and the web; the bedtime and wake reminders. */
@RunWith(RobolectricTestRunner.class)
public class SleepTest {
    /**
     * Captured once per test in signedIn, so every assertion looks notifications up by id on the
     * same manager.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void signedIn() {
        // Granted up front because every test reads the notifications it posts by id.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = shadowOf(Phone.app().getSystemService(NotificationManager.class));
        // Account "7" matches the user_id in WidgetsTest.snapshot; the third test rebinds to "8"
        // to see the sleep state cleared.
        HealthAccount.bind(Phone.app(), "7");
    }

    @Test
    public void widgetButtonsRecordANightUntilTheWebSyncsIt() throws Exception {
        // The widget draws from a saved snapshot for the bound owner, so one for user 7 is stored
        // before the widget is added.
        PhoneSurfaces.save(Phone.app(), HealthAccount.owner(Phone.app()), WidgetsTest.snapshot());
        int widget = Phone.addWidget(FitnessWidget.Sleep.class, 250, 170);
        // sleepAction(false) is the start button: after idling, openStart must be a positive time,
        // and both notification 4101 and the widget must say a night is in progress.
        FitnessWidget.sleepAction(Phone.app(), false).send();
        Phone.idle();
        long start = SleepTracker.openStart(Phone.app());
        assertTrue(start > 0);
        assertTrue(notifications.getNotification(4101).extras.getString("android.title")
                .startsWith("Descanso en curso · desde "));
        assertTrue(description(widget).contains("Descanso en curso"));

        // The pause keeps the stop moment a few milliseconds later than the start.
        Thread.sleep(5);
        // sleepAction(true) is the stop button: openStart drops back to 0, the closed night sits
        // first in the pending array under its start_ms, 4101 is cancelled, and the widget reports
        // the night as unsynced.
        FitnessWidget.sleepAction(Phone.app(), true).send();
        Phone.idle();
        assertEquals(0, SleepTracker.openStart(Phone.app()));
        assertEquals(start, SleepTracker.pending(Phone.app()).getJSONObject(0).getLong("start_ms"));
        assertNull(notifications.getNotification(4101));
        assertTrue(description(widget).contains("Noche pendiente de sincronizar"));

        // The web side reads pending nights as JSON through the bridge and acknowledges one by its
        // start time, which must empty the list.
        NativeBridge bridge = Phone.bridge(Phone.launch(Phone.launcher()).get());
        assertTrue(bridge.sleepPending().contains("\"start_ms\":" + start));
        bridge.ackSleep(start);
        assertEquals(0, SleepTracker.pending(Phone.app()).length());
    }

    @Test
    public void savedScheduleArmsBedtimeAndWakeAlarms() throws Exception {
        NativeBridge bridge = Phone.bridge(Phone.launch(Phone.launcher()).get());
        // Bedtime 23:00 with lead_min 30 puts the bed reminder at 23:00 - 30 min = 22:30 local;
        // the wake alarm stays at 07:00.
        bridge.setSleepSchedule("{\"guardado\":true,\"bedtime\":\"23:00\",\"wake_time\":\"07:00\","
                + "\"days\":[1,2,3,4,5,6,7],\"lead_min\":30,\"remind_bed\":true,\"remind_wake\":true}");
        assertEquals("22:30", time(Phone.alarm(HealthReceiver.ACTION_BED_REMINDER)));
        assertEquals("07:00", time(Phone.alarm(HealthReceiver.ACTION_WAKE)));

        AlarmManager alarms = Phone.app().getSystemService(AlarmManager.class);
        // Firing the bed alarm must post reminder 4102 with the preparation title.
        shadowOf(alarms).fireAlarm(Phone.alarm(HealthReceiver.ACTION_BED_REMINDER));
        Phone.idle();
        assertEquals("Hora de prepararte para dormir",
                notifications.getNotification(4102).extras.getString("android.title"));
        // «A dormir» starts the night and clears the reminder.
        notifications.getNotification(4102).actions[0].actionIntent.send();
        // Idling lets the «A dormir» action's intent run before the check that the reminder is
        // gone.
        Phone.idle();
        assertNull(notifications.getNotification(4102));
        // A second firing while a night is already open posts no reminder.
        shadowOf(alarms).fireAlarm(Phone.alarm(HealthReceiver.ACTION_BED_REMINDER));
        Phone.idle();
        assertNull(notifications.getNotification(4102));
        // Re-armed for the next night.
        assertEquals("22:30", time(Phone.alarm(HealthReceiver.ACTION_BED_REMINDER)));
    }

    @Test
    public void anotherAccountCancelsTheSleepNotifications() {
        // Opens a night and posts the wake notification 4103, so 4101, 4103 and an open start all
        // exist before the switch.
        SleepTracker.start(Phone.app(), System.currentTimeMillis());
        SleepTracker.notifyWake(Phone.app());
        // Binding a different user id must cancel both notifications and leave openStart at 0.
        HealthAccount.bind(Phone.app(), "8");
        assertNull(notifications.getNotification(4101));
        assertNull(notifications.getNotification(4103));
        assertEquals(0, SleepTracker.openStart(Phone.app()));
    }

    /**
     * The widget's content description carries its state as text, and the first test searches it
     * for phrases.
     */
    private static String description(int widget) {
        return String.valueOf(Phone.widget(widget).getContentDescription());
    }

    /**
     * Formats an alarm's trigger time as HH:mm in the default zone, the same zone the schedule's
     * times are read in; a trigger 30 minutes before 23:00 becomes "22:30".
     */
    private static String time(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        return String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }
}
