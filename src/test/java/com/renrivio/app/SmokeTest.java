package com.renrivio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void starts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = a.findViewById(R.id.webview);
        assertEquals("https://gym-portal.example/index.php", shadowOf(web).getLastLoadedUrl());
    }
}
