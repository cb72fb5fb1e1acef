package com.renrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** window.EFNative as a page calls it, grouped by area. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    static final String BASE = BuildConfig.DEFAULT_BASE_URL;

    @Test
    public void shellFollowsThePageAndKeepsItsPalette() {
        ActivityController<MainActivity> controller = Phone.launch(Phone.launcher());
        NativeBridge bridge = Phone.bridge(controller.get());
        assertEquals(View.GONE, controller.get().findViewById(R.id.tab_dock).getVisibility());
        bridge.pageInfo("{\"shell\":true,\"page\":\"Dashboard.php\"}");
        Phone.idle();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.tab_dock).getVisibility());
        bridge.overlay(true);
        Phone.idle();
        assertEquals(View.GONE, controller.get().findViewById(R.id.tab_dock).getVisibility());
        bridge.shellPalette("{\"base\":\"light\",\"background\":\"#fafbf9\",\"accent\":\"#8a6b12\"}");
        controller.recreate();
        Phone.idle();
        ColorDrawable background = (ColorDrawable) controller.get().findViewById(R.id.root).getBackground();
        assertEquals(0xFFFAFBF9, background.getColor());
        assertTrue(bridge.insets().contains("--native-bar"));
    }

    @Test
    public void accountBindingDecidesTheStartPage() {
        NativeBridge bridge = Phone.bridge(Phone.launch(Phone.launcher()).get());
        bridge.bindAccount("7");
        assertEquals(BASE + "pages/Dashboard.php", AppConfig.startUrl(Phone.app()));
        bridge.bindAccount("");
        assertEquals(BASE + "index.php", AppConfig.startUrl(Phone.app()));
    }

    @Test
    public void dataCallsReachTheOutboxRemindersAndLockScreen() {
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NativeBridge bridge = Phone.bridge(Phone.launch(Phone.launcher()).get());
        bridge.bindAccount("7");
        String record = "{\"uid\":\"%s\",\"id\":\"web_0123456789abcdef\",\"created\":1,"
                + "\"path\":\"/api/habits.php?action=toggle\",\"body\":{\"id\":201}}";
        assertTrue(bridge.queueOffline(String.format(record, "7")));
        assertFalse(bridge.queueOffline(String.format(record, "8")));

        String soon = new SimpleDateFormat("HH:mm", Locale.ROOT)
                .format(new Date(System.currentTimeMillis() + 5 * 60_000));
        bridge.setReminders("[{\"id\":\"meal-cena\",\"time\":\"" + soon + "\",\"title\":\"Cena\"}]");
        assertNotNull(Phone.alarm(HealthReceiver.ACTION_APP_REMINDER));

        bridge.setLockScreen(true, false);
        NotificationManager notifications = Phone.app().getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(PhoneSurfaces.NOTIFICATION));
    }
}
