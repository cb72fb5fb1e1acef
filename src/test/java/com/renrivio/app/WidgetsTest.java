/*
 * Checks the home-screen widgets and the other phone surfaces built from the summary the portal
 * serves. Before each test a PortalStub is started, the phone goes online, notifications are
 * allowed, the user signs in against the stub, and WidgetRefreshService job 4602 runs, so
 * PhoneSurfaces holds a snapshot before anything is drawn. The stub is stopped after each test.
 * The tests render widgets from that snapshot at several sizes and themes, click their rows and
 * buttons, and read the lock-screen notification and the dynamic shortcuts set through the bridge.
 * snapshot() is also used by SleepTest to store a minimal summary without a portal.
 */
package com.renrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import portal.PortalStub;

/** The twelve widgets drawn from the portal's summary, their taps and the other phone surfaces. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    /**
     * Started fresh in summaryFromThePortal and stopped in stopPortal for every test.
     */
    private PortalStub portal;

    @Before
    public void summaryFromThePortal() throws Exception {
        portal = new PortalStub(0).start();
        Phone.online(true);
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Phone.signIn(portal);
        // The refresh job fills the stored snapshot that the render calls below read.
        Phone.runJob(WidgetRefreshService.class, 4602);
    }

    @After
    public void stopPortal() { portal.stop(); }

    @Test
    public void everyKindDrawsAtEverySizeInTheChosenTheme() {
        JSONObject snapshot = PhoneSurfaces.snapshot(Phone.app());
        // Each theme is saved before rendering, and its panel colour is the expected pixel at (1,
        // 1).
        for (String name : new String[]{"noir", "marfil"}) {
            PhoneSurfaces.prefs(Phone.app()).edit().putString(WidgetTheme.KEY, name).commit();
            int panel = new WidgetTheme(name).panel;
            for (int type = 0; type < PhoneSurfaces.KINDS.length; type++) {
                // Three sizes, from a small square to a large panel, for every kind in KINDS.
                for (int[] size : new int[][]{{110, 110}, {250, 110}, {340, 170}}) {
                    // render takes the snapshot, the kind index type, 1 and the size; the result
                    // is applied into a throwaway FrameLayout and drawn at that size.
                    View view = FitnessWidget.render(Phone.app(), snapshot, type, 1, size[0], size[1])
                            .apply(Phone.app(), new FrameLayout(Phone.app()));
                    Bitmap drawn = Phone.draw(view, size[0], size[1]);
                    // The routes widgets draw their map edge to edge.
                    if (type != 7 && type != 8) assertEquals(name + " " + type, panel, drawn.getPixel(1, 1));
                    // The header's title keeps its room before the brand label: whole or cut with "…".
                    TextView title = view.findViewById(R.id.widget_title);
                    // A title that fits must end on the first line. A cut one must keep at least
                    // min(4, length) visible characters before its ellipsis, so a 10-character
                    // title needs 4 shown and a 3-character one all 3.
                    if (title != null && title.length() > 0 && title.getLayout() != null) {
                        Layout line = title.getLayout();
                        assertTrue(title.getText() + " at " + size[0], line.getLineEnd(0) == title.length()
                                && line.getLineEnd(0) - line.getEllipsisCount(0) >= Math.min(4, title.length()));
                    }
                }
            }
        }
    }

    @Test
    public void waterGlassFillsToTheDaysShare() {
        // Kind 4 at 100 x 140 draws the water glass into widget_chart_top.
        View view = FitnessWidget.render(Phone.app(), PhoneSurfaces.snapshot(Phone.app()), 4, 1, 100, 140)
                .apply(Phone.app(), new FrameLayout(Phone.app()));
        Bitmap glass = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.widget_chart_top))
                .getDrawable()).getBitmap();
        // Samples the middle column: 19/20 of the height lies near the bottom and 1/3 lies in the
        // upper half. 750 of 2500 ml is a 30% share.
        int x = glass.getWidth() / 2;
        // 750 of 2500 ml: water in the lowest tenth, none in the top half.
        assertEquals(PhoneSurfaces.TINTS[4], glass.getPixel(x, glass.getHeight() * 19 / 20));
        assertNotEquals(PhoneSurfaces.TINTS[4], glass.getPixel(x, glass.getHeight() / 3));
    }

    @Test
    public void stepsWithoutAGoalSayTheGoalIsUndefined() throws Exception {
        JSONObject snapshot = PhoneSurfaces.snapshot(Phone.app());
        // Removing steps.max leaves the steps kind (3) without a goal, and its spoken description
        // must say so.
        snapshot.getJSONObject("steps").remove("max");
        View view = FitnessWidget.render(Phone.app(), snapshot, 3, 1, 250, 170)
                .apply(Phone.app(), new FrameLayout(Phone.app()));
        String read = view.findViewById(R.id.widget_root).getContentDescription().toString();
        assertTrue(read, read.contains("Sensor desactivado · Meta sin definir."));
    }

    @Test
    public void bridgeThemeRedrawsTheWidgets() {
        int widget = Phone.addWidget(FitnessWidget.Habits.class, 250, 170);
        // Setting marfil through the bridge must redraw an existing widget, so its pixel at (1, 1)
        // becomes the marfil colour.
        Phone.bridge(Phone.launch(Phone.launcher()).get()).setWidgetTheme("marfil");
        assertEquals(0xFFF7F1E3, Phone.draw(Phone.widget(widget), 250, 170).getPixel(1, 1));
    }

    @Test
    public void mealTapIsQueuedAndShownDoneBeforeSync() throws Exception {
        int widget = Phone.addWidget(FitnessWidget.Meals.class, 250, 170);
        // Row 1 starts with no mark.
        assertEquals("", mark(widget, 1));
        rows(Phone.widget(widget)).get(1).performClick();
        // The receiver works on its own thread and ends with its toast.
        JobsTest.waitFor(() -> "Guardado · se sincronizará con la app".equals(ShadowToast.getTextOfLatestToast()));
        // Once the toast appears, row 1 shows a check, and a set_done request for meal 102 waits
        // under the current owner until sync.
        assertEquals("\u2713", mark(widget, 1));
        JSONObject row = OfflineSyncService.widgetPending(Phone.app(), HealthAccount.owner(Phone.app())).getJSONObject(0);
        assertEquals("/api/nutrition/meals.php?action=set_done", row.getString("path"));
        assertEquals(102, row.getJSONObject("body").getInt("id"));
    }

    @Test
    public void pageRouteAndRefreshButtons() {
        int meals = Phone.addWidget(FitnessWidget.Meals.class, 250, 110);
        TextView page = Phone.widget(meals).findViewById(R.id.widget_page);
        // At 250 x 110 the meals list shows page 1 of 3, and tapping the pager moves to page 2.
        assertEquals("1 / 3  ›", page.getText().toString());
        page.performClick();
        Phone.idle();
        assertEquals("2 / 3  ›", ((TextView) Phone.widget(meals).findViewById(R.id.widget_page)).getText().toString());

        int routes = Phone.addWidget(FitnessWidget.Cardio.class, 250, 170);
        // Tapping the float button on the cardio widget steps to route 2 of 2.
        Phone.widget(routes).findViewById(R.id.widget_float).performClick();
        Phone.idle();
        assertEquals("‹  Ruta 2 de 2  ›",
                ((TextView) Phone.widget(routes).findViewById(R.id.widget_float)).getText().toString());

        int workout = Phone.addWidget(FitnessWidget.Workout.class, 250, 170);
        // Offline, the sync button keeps the saved data and sets a status that starts with Sin
        // conexión.
        Phone.online(false);
        Phone.widget(workout).findViewById(R.id.widget_sync).performClick();
        Phone.idle();
        assertTrue(PhoneSurfaces.status(Phone.app()).startsWith("Sin conexión · datos guardados"));
    }

    @Test
    public void lockScreenNotificationAndLauncherShortcuts() {
        NativeBridge bridge = Phone.bridge(Phone.launch(Phone.launcher()).get());
        NotificationManager manager = Phone.app().getSystemService(NotificationManager.class);
        // setLockScreen(true, false) posts the surface notification with three actions and a plain
        // list of sections. With the second flag set, the text also carries macro values such as
        // protein 18 of 150 g.
        bridge.setLockScreen(true, false);
        Notification lock = shadowOf(manager).getNotification(PhoneSurfaces.NOTIFICATION);
        assertEquals(3, lock.actions.length);
        assertEquals("Comidas · Calorías y macros · Entrenamiento", lock.extras.getString("android.text"));
        bridge.setLockScreen(true, true);
        assertTrue(shadowOf(manager).getNotification(PhoneSurfaces.NOTIFICATION).extras
                .getString("android.text").contains("Proteína  18 / 150 g"));
        // The ids go into a TreeSet so the comparison ignores the order of the shortcuts.
        java.util.Set<String> shortcuts = new java.util.TreeSet<>();
        for (ShortcutInfo shortcut : Phone.app().getSystemService(ShortcutManager.class).getDynamicShortcuts())
            shortcuts.add(shortcut.getId());
        assertEquals(java.util.Set.of("ef_meals", "ef_macros", "ef_workout"), shortcuts);
    }

    /**
     * Returns the row's mark text, or null when the widget has fewer than row + 1 rows.
     */
    private static String mark(int widget, int row) {
        List<View> rows = rows(Phone.widget(widget));
        return rows.size() <= row ? null : ((TextView) rows.get(row).findViewById(R.id.row_mark)).getText().toString();
    }

    /**
     * Collects each child's row_root from widget_rows in display order; these are the views the
     * tests click.
     */
    private static List<View> rows(View widget) {
        ViewGroup list = widget.findViewById(R.id.widget_rows);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i).findViewById(R.id.row_root));
        return out;
    }

    /** The smallest snapshot PhoneSurfaces keeps: today's, for user 7. */
    static JSONObject snapshot() throws Exception {
        // The date is today in America/Mexico_City, the same zone stored under timezone, so the
        // two fields agree whatever the machine's default zone is.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        day.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
        return new JSONObject().put("user_id", "7").put("generated_at", System.currentTimeMillis())
                .put("date", day.format(new Date())).put("timezone", "America/Mexico_City")
                .put("macros", new JSONArray());
    }
}
