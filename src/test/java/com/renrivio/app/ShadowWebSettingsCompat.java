package com.renrivio.app;

import android.webkit.WebSettings;

import androidx.webkit.WebSettingsCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView package behind androidx.webkit, which Robolectric lacks: the app's call
 * to turn algorithmic darkening off has nothing to reach here.
 */
@Implements(WebSettingsCompat.class)
public class ShadowWebSettingsCompat {
    @Implementation
    protected static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {}
}
