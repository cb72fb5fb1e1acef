package com.renrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start and links, the tab bar, the back button and the server dialog. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    static final String BASE = BuildConfig.DEFAULT_BASE_URL;

    @Test
    public void startPageDependsOnAccountAndLinksOpenTheirPage() {
        assertEquals(BASE + "index.php", Phone.loaded(Phone.launch(Phone.launcher()).get()));
        HealthAccount.bind(Phone.app(), "7");
        ActivityController<MainActivity> controller = Phone.launch(Phone.launcher());
        assertEquals(BASE + "pages/Dashboard.php", Phone.loaded(controller.get()));
        assertEquals(BASE + "pages/Nutrition.php", Phone.loaded(Phone.launch(
                new Intent(Intent.ACTION_VIEW, Uri.parse("efapp:Nutrition.php"))).get()));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("efapp://Workouts.php#cardio")));
        assertEquals(BASE + "pages/Workouts.php#cardio", Phone.loaded(controller.get()));
        assertEquals(BASE + "pages/Dashboard.php", Phone.loaded(Phone.launch(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://otro.example/robo.php"))).get()));
    }

    @Test
    public void tabsLoadTheirPageAndReselectScrollsToTop() {
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        LinearLayout bar = activity.findViewById(R.id.tab_bar);
        for (NativeTabBar.Tab tab : new NativeTabBar.Tab[]{NativeTabBar.Tab.NUTRICION,
                NativeTabBar.Tab.ENTRENOS, NativeTabBar.Tab.PROGRESO, NativeTabBar.Tab.INICIO}) {
            bar.getChildAt(tab.ordinal()).performClick();
            Phone.idle();
            assertEquals(BASE + "pages/" + tab.page, Phone.loaded(activity));
            Phone.load(activity, Phone.loaded(activity));
            assertTrue(shadowOf(Phone.web(activity)).wasClearHistoryCalled());
        }
        bar.getChildAt(NativeTabBar.Tab.INICIO.ordinal()).performClick();
        Phone.idle();
        assertEquals("window.EF&&EF.native&&EF.native.scrollTop()",
                shadowOf(Phone.web(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void backLeavesFromTheErrorScreenOtherwiseThePageDecides() {
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        Phone.load(activity, BASE + "pages/Nutrition.php");
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The page handled it (closed a modal): nothing else happens.
        shadowOf(Phone.web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Phone.web(activity)).setCanGoBack(true);
        shadowOf(Phone.web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(Phone.web(activity)).getGoBackInvocations());
        activity.showError("sin red");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverDialogValidatesUnbindsAndLoadsTheNewServer() {
        HealthAccount.bind(Phone.app(), "7");
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        for (String refused : new String[]{"", "https://user:clave@otro.example/"}) {
            save(activity, refused);
            assertEquals(BASE + "pages/Dashboard.php", Phone.loaded(activity));
        }
        assertEquals("Introduce una URL HTTPS válida", ShadowToast.getTextOfLatestToast());
        save(activity, "https://otro.example");
        assertEquals("https://otro.example/", AppConfig.baseUrl(activity));
        assertEquals("", HealthAccount.owner(activity));
        assertEquals("https://otro.example/index.php", Phone.loaded(activity));
    }

    /** Opens the dialog from the error screen's Servidor button, types the URL and saves. */
    private static void save(MainActivity activity, String url) {
        activity.showError("sin red");
        activity.findViewById(R.id.error_server).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(url);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
