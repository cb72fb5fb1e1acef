/*
 * Tests step counting through StepCounter, StepTrackingService and the nightly snapshot alarm,
 * using a fake TYPE_STEP_COUNTER sensor whose readings are pushed in by step. Every test starts
 * with that sensor present, activity-recognition and notification permissions granted, and account
 * "7" bound. Readings are cumulative totals, and the assertions show that today's count is the sum
 * of differences between successive readings: 1000, 1040, 1100 gives 100. When a reading falls
 * below the previous one, it is counted whole as a fresh start. Binding another account must stop
 * the service and reset the count to zero.
 */
package com.renrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

/** Step counting: consent from the web, the foreground service, the daily snapshot. */
@RunWith(RobolectricTestRunner.class)
public class StepsTest {
    /**
     * Kept so that step can deliver events to whatever listeners the app registered.
     */
    private ShadowSensorManager sensors;

    @Before
    public void phoneWithAStepSensor() {
        sensors = shadowOf(Phone.app().getSystemService(SensorManager.class));
        // step finds the sensor with getDefaultSensor, so it has to be registered before any test
        // runs.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.POST_NOTIFICATIONS);
        HealthAccount.bind(Phone.app(), "7");
    }

    @Test
    public void consentStartsTheServiceWhichCountsTodaysSteps() {
        int widget = Phone.addWidget(FitnessWidget.Steps.class, 250, 170);
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        // enableSteps is the web page's consent call; after idling, the counter is on and
        // StepTrackingService is the next started service.
        Phone.bridge(activity).enableSteps();
        Phone.idle();
        assertTrue(StepCounter.isEnabled(activity));
        Intent started = shadowOf(Phone.app()).getNextStartedService();
        assertEquals(StepTrackingService.class.getName(), started.getComponent().getClassName());
        // The first reading, 1000, only sets the baseline; it is also what triggers the granted
        // steps-permission message into the page through evaluateJavascript.
        step(1000);
        Phone.idle();
        assertTrue(shadowOf(Phone.web(activity)).getLastEvaluatedJavascript()
                .contains("{\"type\":\"steps-permission\",\"granted\":true}"));

        // The service is created from the intent it was started with and given start id 1.
        ServiceController<StepTrackingService> service =
                Robolectric.buildService(StepTrackingService.class, started).create().startCommand(0, 1);
        step(1040);
        // Six seconds pass between 1040 and 1100. The count is 1100 - 1000 = 100, shown both in
        // notification 4301 and in the widget headline.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        step(1100);
        assertEquals(100, StepCounter.todaySteps(activity));
        NotificationManager notifications = Phone.app().getSystemService(NotificationManager.class);
        assertEquals("100 pasos hoy", shadowOf(notifications).getNotification(4301)
                .extras.getString("android.title"));
        assertEquals("100 pasos", ((TextView) Phone.widget(widget).findViewById(R.id.widget_headline))
                .getText().toString());

        // Pausar, from the notification.
        service.withIntent(new Intent(activity, StepTrackingService.class).setAction("pause")).startCommand(0, 2);
        // The pause action, delivered as start id 2, must switch the counter off.
        assertFalse(StepCounter.isEnabled(activity));
    }

    @Test
    public void dayChangesAndReboots() {
        // Seeds a stored day for a fixed other date, with last reading 5000 and 4200 steps. The
        // next reading, 5200, yields 5200 - 5000 = 200, so the old 4200 is not carried into today.
        HealthAccount.prefs(Phone.app(), "ef_steps").edit().putString("day",
                "{\"date\":\"2026-01-01\",\"last\":5000,\"steps\":4200,\"hours\":[]}").commit();
        StepCounter.onReading(Phone.app(), 5200);
        assertEquals(200, StepCounter.todaySteps(Phone.app()));
        // 30 is below the last reading, 5200, so all 30 are added (200 + 30 = 230), and the first
        // hourly bucket holds all 230.
        StepCounter.onReading(Phone.app(), 30);
        assertEquals(230, StepCounter.todaySteps(Phone.app()));
        assertEquals(230, StepCounter.hourly(Phone.app()).optJSONObject(0).optInt("value"));
    }

    @Test
    public void snapshotAlarmReadsOnceAndRearms() {
        StepCounter.setEnabled(Phone.app(), true);
        // The snapshot alarm must be set for 23:58 local time.
        HealthAlarms.scheduleStepsSnapshot(Phone.app());
        ShadowAlarmManager.ScheduledAlarm alarm = Phone.alarm(HealthReceiver.ACTION_STEPS_SNAPSHOT);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(58, at.get(Calendar.MINUTE));
        // Firing it makes the app take one reading; 700 arrives afterwards, and the alarm must be
        // set again. With no earlier reading to subtract from, that single reading counts 0 steps.
        shadowOf(Phone.app().getSystemService(AlarmManager.class)).fireAlarm(alarm);
        Phone.idle();
        step(700);
        Phone.idle();
        assertNotNull(Phone.alarm(HealthReceiver.ACTION_STEPS_SNAPSHOT));
        assertEquals(0, StepCounter.todaySteps(Phone.app()));
        // No reading at all: the read gives up and still re-arms.
        shadowOf(Phone.app().getSystemService(AlarmManager.class))
                .fireAlarm(Phone.alarm(HealthReceiver.ACTION_STEPS_SNAPSHOT));
        // Advancing the main looper five seconds lets the pending read end without any reading
        // before the re-armed alarm is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(Phone.alarm(HealthReceiver.ACTION_STEPS_SNAPSHOT));
    }

    @Test
    public void anotherAccountStopsTheServiceAndStartsFromZero() {
        StepCounter.setEnabled(Phone.app(), true);
        // 1000 then 1500 counts 500 under account "7".
        StepCounter.onReading(Phone.app(), 1000);
        StepCounter.onReading(Phone.app(), 1500);
        assertEquals(500, StepCounter.todaySteps(Phone.app()));
        // Binding "8" must stop StepTrackingService, and the new account starts at 0.
        HealthAccount.bind(Phone.app(), "8");
        assertEquals(StepTrackingService.class.getName(),
                shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, StepCounter.todaySteps(Phone.app()));
    }

    /**
     * Sends one event to every listener of the default step sensor. total is the running counter
     * value, not a delta.
     */
    private void step(float total) {
        SensorManager manager = Phone.app().getSystemService(SensorManager.class);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), new float[]{total}).build());
    }
}
