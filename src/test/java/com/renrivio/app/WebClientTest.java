/*
 * Exercises the WebViewClient that MainActivity installs by calling its callbacks directly with
 * hand-built requests, errors and responses. It then checks the tab bar, the error screen, the
 * external intents and the WebView's reload count. Links under BASE stay in the WebView, while
 * other schemes and plain http to the portal host open outside. Main-frame failures bring up the
 * error screen and sub-resource failures leave the page alone. Timed behaviour, such as the
 * delayed reloads after a 503, is observed by advancing the main looper's clock.
 */
package com.renrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** EFWebViewClient as MainActivity installs it, with the callbacks the WebView delivers. */
@RunWith(RobolectricTestRunner.class)
public class WebClientTest {
    /**
     * Every internal URL in these tests is built from this base so it matches what the client
     * treats as the portal.
     */
    static final String BASE = BuildConfig.DEFAULT_BASE_URL;

    @Test
    public void pageLoadSelectsItsTabAndHidesTheErrorScreen() {
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        // The error screen is shown first so the test can see a page load hide it.
        activity.showError("sin red");
        // Dashboard.php must select INICIO. Tab cells are found by the Tab enum's ordinal, so the
        // enum order must match the child order in tab_bar.
        Phone.load(activity, BASE + "pages/Dashboard.php");
        View cell = ((android.view.ViewGroup) activity.findViewById(R.id.tab_bar))
                .getChildAt(NativeTabBar.Tab.INICIO.ordinal());
        assertTrue(cell.isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.error_view).getVisibility());
        // Single-page navigation moves the tab with the URL.
        Phone.client(activity).doUpdateVisitedHistory(Phone.web(activity), BASE + "pages/Progress.php", false);
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.tab_bar))
                .getChildAt(NativeTabBar.Tab.PROGRESO.ordinal()).isSelected());
    }

    @Test
    public void internalLinksStayAndOthersOpenOutside() {
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        WebViewClient client = Phone.client(activity);
        // false means the WebView loads the link itself. true means the client took it, here by
        // starting a browsable ACTION_VIEW intent for the mailto URL.
        assertFalse(client.shouldOverrideUrlLoading(Phone.web(activity), request(BASE + "pages/Metas.php", true)));
        assertTrue(client.shouldOverrideUrlLoading(Phone.web(activity), request("mailto:coach@otro.example", true)));
        Intent outside = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("mailto:coach@otro.example", outside.getDataString());
        assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Plain http to the portal's https host is not internal either.
        assertTrue(client.shouldOverrideUrlLoading(Phone.web(activity), request("http://gym-portal.example/", true)));
    }

    @Test
    public void networkErrorShowsTheErrorScreenAndRetryReloadsTheStart() {
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        WebViewClient client = Phone.client(activity);
        // A failed image request outside the main frame leaves the error screen hidden.
        client.onReceivedError(Phone.web(activity), request(BASE + "img/logo.png", false), error("net::ERR_FAILED"));
        assertEquals(View.GONE, activity.findViewById(R.id.error_view).getVisibility());
        // The same kind of failure on the main frame shows the screen, with the error description
        // in error_detail.
        client.onReceivedError(Phone.web(activity), request(BASE + "pages/Dashboard.php", true),
                error("net::ERR_INTERNET_DISCONNECTED"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_view).getVisibility());
        assertTrue(text(activity, R.id.error_detail).contains("net::ERR_INTERNET_DISCONNECTED"));
        // about:blank is loaded first so the test can see the retry button replace it with BASE +
        // index.php, the start page.
        Phone.web(activity).loadUrl("about:blank");
        activity.findViewById(R.id.error_retry).performClick();
        assertEquals(BASE + "index.php", Phone.loaded(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.error_view).getVisibility());
        // A server error on the page itself is shown too; a 404 on a sub-resource is not.
        client.onReceivedHttpError(Phone.web(activity), request(BASE + "x.js", false), response(404, null));
        assertEquals(View.GONE, activity.findViewById(R.id.error_view).getVisibility());
        client.onReceivedHttpError(Phone.web(activity), request(BASE, true), response(500, "PHP/8.2"));
        assertTrue(text(activity, R.id.error_detail).contains("500"));
    }

    @Test
    public void edgeChallengeWaitsAndReloadsWithGrowingDelay() {
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        WebViewClient client = Phone.client(activity);
        // Two 503s in a row show the challenge screen with a 6 s wait and then a 15 s wait. Each
        // time there must be no reload one second before the wait ends, and exactly one reload
        // when it does.
        for (long seconds : new long[]{6, 15}) {
            client.onReceivedHttpError(Phone.web(activity), request(BASE, true), response(503, null));
            assertEquals(activity.getString(R.string.challenge_title), text(activity, R.id.error_title));
            assertTrue(text(activity, R.id.error_detail).contains(seconds + " s"));
            int reloads = shadowOf(Phone.web(activity)).getReloadInvocations();
            // For example, 5 s into a 6 s wait the reload count must still be unchanged.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - 1));
            assertEquals(reloads, shadowOf(Phone.web(activity)).getReloadInvocations());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(reloads + 1, shadowOf(Phone.web(activity)).getReloadInvocations());
        }
    }

    @Test
    public void tlsErrorIsCancelledAndShown() {
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        // One-element arrays let the anonymous handler record which of its methods was called.
        boolean[] cancelled = {false}, proceeded = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
            @Override public void proceed() { proceeded[0] = true; }
        };
        // An untrusted-certificate error must be cancelled, never proceeded, and the TLS error
        // text shown as the detail.
        Phone.client(activity).onReceivedSslError(Phone.web(activity), handler,
                new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, BASE));
        assertTrue(cancelled[0]);
        assertFalse(proceeded[0]);
        assertEquals(activity.getString(R.string.error_ssl), text(activity, R.id.error_detail));
    }

    @Test
    public void rendererCrashRecreatesTheActivityOnTheSamePage() {
        ActivityController<MainActivity> controller = Phone.launch(Phone.launcher());
        // Progress.php is loaded first so the recreated activity can be checked for reopening that
        // same page.
        Phone.web(controller.get()).loadUrl(BASE + "pages/Progress.php");
        // true tells the WebView the renderer's death was handled. After idling, the WebView must
        // have loaded the same URL again.
        assertTrue(Phone.client(controller.get()).onRenderProcessGone(Phone.web(controller.get()),
                new RenderProcessGoneDetail() {
                    @Override public boolean didCrash() { return true; }
                    @Override public int rendererPriorityAtExit() { return 0; }
                }));
        Phone.idle();
        assertEquals(BASE + "pages/Progress.php", Phone.loaded(controller.get()));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only the URL and the main-frame flag vary; every request is a GET with a user gesture, no
     * redirect and no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The error code is always ERROR_CONNECT; only the description changes, and that description
     * is what the detail text must show.
     */
    private static WebResourceError error(String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return description; }
        };
    }

    /**
     * Builds an empty HTML body with the given status; an X-Powered-By header is added only when
     * poweredBy is not null.
     */
    private static WebResourceResponse response(int status, String poweredBy) {
        return new WebResourceResponse("text/html", "utf-8", status, "Error",
                poweredBy == null ? Collections.emptyMap() : Collections.singletonMap("X-Powered-By", poweredBy),
                new ByteArrayInputStream(new byte[0]));
    }
}
