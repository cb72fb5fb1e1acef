package com.renrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The "Más" sheet opened from the tab bar. */
@RunWith(RobolectricTestRunner.class)
public class MoreSheetTest {
    static final String BASE = BuildConfig.DEFAULT_BASE_URL;

    @Test
    public void sheetListsItsPagesAndTheCoachOnlyWhenThePageHasOne() {
        Phone.online(true);
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        assertNull(row(open(activity), "Coach"));
        Phone.bridge(activity).pageInfo("{\"shell\":true,\"page\":\"Dashboard.php\",\"coach\":true}");
        Phone.idle();
        BottomSheetDialog sheet = open(activity);
        assertTrue(sheet.isShowing());
        assertNotNull(row(sheet, "Coach"));
        row(sheet, "Metas").performClick();
        Phone.idle();
        assertEquals(BASE + "pages/Metas.php", Phone.loaded(activity));
        assertTrue(!sheet.isShowing());
    }

    @Test
    public void subscriptionNeedsTheNetwork() {
        Phone.online(false);
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        row(open(activity), "Suscripción").performClick();
        Phone.idle();
        assertEquals(BASE + "index.php", Phone.loaded(activity));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Esta sección requiere internet"));
    }

    @Test
    public void logoutAsksThenRunsTheWebLogout() {
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        row(open(activity), "Cerrar sesión").performClick();
        Phone.idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof AlertDialog);
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("window.EF&&EF.native&&EF.native.logout()",
                shadowOf(Phone.web(activity)).getLastEvaluatedJavascript());
    }

    private static BottomSheetDialog open(MainActivity activity) {
        LinearLayout bar = activity.findViewById(R.id.tab_bar);
        bar.getChildAt(NativeTabBar.Tab.MAS.ordinal()).performClick();
        Phone.idle();
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    /** The row whose label is the given text. */
    private static View row(Dialog sheet, String label) {
        return find(sheet.getWindow().getDecorView(), label);
    }

    private static View find(View view, String label) {
        if (view instanceof LinearLayout && label.equals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }
}
