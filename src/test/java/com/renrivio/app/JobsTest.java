package com.renrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowToast;

import portal.PortalStub;

/** The three background jobs, run as JobScheduler runs them, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private PortalStub portal;

    @Before
    public void signedInToThePortal() throws Exception {
        portal = new PortalStub(0).start();
        Phone.online(true);
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Phone.signIn(portal);
    }

    @After
    public void stopPortal() { portal.stop(); }

    @Test
    public void notificationsJobPostsEachUnreadNoticeOnce() throws Exception {
        NotificationManager manager = Phone.app().getSystemService(NotificationManager.class);
        Phone.runJob(GlobalNotifications.class, 4710);
        assertEquals(2, shadowOf(manager).size());
        manager.cancelAll();
        Phone.runJob(GlobalNotifications.class, 4710);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void refreshJobSavesTheSummaryOrBuildsItFromTheDashboard() throws Exception {
        int widget = Phone.addWidget(FitnessWidget.Water.class, 250, 170);
        int workout = Phone.addWidget(FitnessWidget.Workout.class, 250, 170);
        assertFalse(Phone.runJob(WidgetRefreshService.class, 4602).getIsRescheduleNeeded());
        assertEquals(750, PhoneSurfaces.snapshot(Phone.app()).getJSONObject("water").getInt("cur"));
        assertEquals("750 ml", headline(widget));
        // The rows come back once the summary replaces the empty state.
        assertEquals(View.VISIBLE, Phone.widget(workout).findViewById(R.id.widget_rows).getVisibility());
        // Midnight rollover: the day alarm redraws, asks for a fresh summary and re-arms.
        JobScheduler jobs = Phone.app().getSystemService(JobScheduler.class);
        jobs.cancel(4602);
        ShadowAlarmManager.ScheduledAlarm midnight = Phone.alarm(HealthReceiver.ACTION_WIDGET_DAY);
        assertEquals(WidgetDay.nextMidnight(PhoneSurfaces.snapshot(Phone.app()), System.currentTimeMillis()),
                midnight.triggerAtTime);
        shadowOf(Phone.app().getSystemService(AlarmManager.class)).fireAlarm(midnight);
        Phone.idle();
        assertNotNull(jobs.getPendingJob(4602));
        assertNotNull(Phone.alarm(HealthReceiver.ACTION_WIDGET_DAY));

        // The dashboard's stamp is whole seconds: an older saved summary would win over it.
        PhoneSurfaces.prefs(Phone.app()).edit().clear().commit();
        portal.summaryEnabled = false;
        Phone.runJob(WidgetRefreshService.class, 4602);
        JSONObject fromDashboard = PhoneSurfaces.snapshot(Phone.app());
        assertEquals("Pierna y empuje", fromDashboard.getJSONObject("workout").getString("name"));
        assertEquals(3, fromDashboard.getJSONArray("habits").length());
    }

    @Test
    public void waterTapIsQueuedShownAndReplayedWithTheCsrfToken() throws Exception {
        int widget = Phone.addWidget(FitnessWidget.Water.class, 250, 170);
        Phone.runJob(WidgetRefreshService.class, 4602);
        Phone.widget(widget).findViewById(R.id.widget_open).performClick();
        // The receiver works on its own thread and ends with its toast.
        waitFor(() -> "Guardado · se sincronizará con la app".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1000, WidgetActions.overlay(Phone.app(), PhoneSurfaces.snapshot(Phone.app()))
                .getJSONObject("water").getInt("cur"));
        assertNotNull(Phone.app().getSystemService(JobScheduler.class).getPendingJob(4301));

        assertFalse(Phone.runJob(OfflineSyncService.class, 4301).getIsRescheduleNeeded());
        assertEquals(1000, portal.water());
        assertEquals(0, OfflineSyncService.widgetPending(Phone.app(), HealthAccount.owner(Phone.app())).length());
        assertEquals(1000, PhoneSurfaces.snapshot(Phone.app()).getJSONObject("water").getInt("cur"));
    }

    @Test
    public void rejectedWriteIsParkedUntilDismissedAndOutagesRetry() throws Exception {
        int widget = Phone.addWidget(FitnessWidget.Meals.class, 250, 170);
        Phone.runJob(WidgetRefreshService.class, 4602);
        String today = PhoneSurfaces.snapshot(Phone.app()).getString("date");
        assertTrue(OfflineSyncService.enqueue(Phone.app(), new JSONObject().put("uid", "7")
                .put("id", "widget_unknown-meal-0001").put("created", 1)
                .put("path", "/api/nutrition/meals.php?action=set_done")
                .put("body", new JSONObject().put("id", 999).put("done", true).put("date", today))
                .put("widget", new JSONObject().put("kind", "meal").put("date", today)).toString()));
        Phone.runJob(OfflineSyncService.class, 4301);
        JSONArray rows = OfflineSyncService.widgetPending(Phone.app(), HealthAccount.owner(Phone.app()));
        assertTrue(rows.getJSONObject(0).getBoolean("blocked"));
        assertEquals("Esa comida ya no está en tu plan", rows.getJSONObject(0).getString("error"));
        assertEquals("1 acción no se pudo guardar · abre la app",
                ((TextView) Phone.widget(widget).findViewById(R.id.widget_stamp)).getText().toString());

        OfflineSyncService.dismissWidgetErrors(Phone.app());
        assertFalse(OfflineSyncService.widgetPending(Phone.app(), HealthAccount.owner(Phone.app()))
                .getJSONObject(0).getBoolean("blocked"));
        portal.stop();
        ShadowJobService outage = Phone.runJob(OfflineSyncService.class, 4301);
        assertTrue(outage.getIsRescheduleNeeded());
        assertEquals(1, OfflineSyncService.widgetPending(Phone.app(), HealthAccount.owner(Phone.app())).length());
    }

    private static String headline(int widget) {
        return ((TextView) Phone.widget(widget).findViewById(R.id.widget_headline)).getText().toString();
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            Phone.idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
