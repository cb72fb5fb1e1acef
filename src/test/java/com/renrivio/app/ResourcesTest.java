package com.renrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The committed R.java against the resources the build ships. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void everyShippedResourceHasTheIdRJavaGivesIt() throws Exception {
        Resources resources = Phone.app().getResources();
        int shipped = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                String name = type.getSimpleName().equals("style") ? field.getName().replace('_', '.') : field.getName();
                int id = resources.getIdentifier(name, type.getSimpleName(), Phone.app().getPackageName());
                if (id == 0) continue;
                assertEquals(type.getSimpleName() + "/" + name, field.getInt(null), id);
                shipped++;
            }
        }
        assertTrue(shipped > 150);
    }

    @Test
    public void mainLayoutHasEveryViewTheActivityUses() {
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        for (int id : new int[]{R.id.root, R.id.refresh, R.id.webview, R.id.page_progress, R.id.tab_scrim,
                R.id.tab_dock, R.id.tab_bar, R.id.tab_island, R.id.tab_island_icon, R.id.error_view,
                R.id.error_title, R.id.error_detail, R.id.error_retry, R.id.error_server}) {
            assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }
    }
}
