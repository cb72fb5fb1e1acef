/*
 * Hosts the whole app in one full-screen WebView and layers native chrome over it: a bottom tab
 * dock with its scrim, a top progress bar, pull-to-refresh, an error and challenge screen,
 * downloads, a file chooser and runtime permissions. Package-visible methods such as
 * onPageStarted, onPageInfo, onPreloading and onOverlayOpen receive page events and update shared
 * flags, which dockShouldShow and canPullToRefresh read to decide whether the dock and the refresh
 * gesture are available. Native events reach the page as JavaScript CustomEvents, evaluated
 * through runOnUiThread. System-bar insets are measured natively and handed to the page as CSS
 * variables, both at document start and after every load. A static weak reference to the current
 * instance lets static helpers notify whichever page is open.
 */
package com.renrivio.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.lang.ref.WeakReference;
import java.util.Collections;

/**
 * Ventana única de la app: la WebView a pantalla completa que carga la web,
 * con la barra de pestañas nativa por encima en las pantallas principales.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * SharedPreferences file that holds the persisted shell theme under the keys "base", "bg" and
     * "palette".
     */
    private static final String PREFS = "ef_shell";
    /**
     * Bundle key used only on the renderer-crash path; when it is present, onCreate loads this URL
     * instead of restoring WebView state.
     */
    private static final String KEY_RESUME_URL = "ef_resume_url";

    private WebView webView;
    private SwipeRefreshLayout refreshLayout;
    private LinearProgressIndicator pageProgress;
    private View tabDock, tabScrim;
    private NativeTabBar tabBar;
    private LinearLayout tabBarView;
    private View tabIsland;
    private android.widget.TextView tabIslandIcon;
    private View errorView;
    private android.widget.TextView errorDetail;
    private android.widget.TextView errorTitle;
    private View root;

    // Reintento ante el challenge JS del edge, con espera creciente.
    private int challengeTries = 0;
    /**
     * Bound to the main looper, so challengeReload always runs on the UI thread; onDestroy clears
     * it so no reload reaches a destroyed WebView.
     */
    private final android.os.Handler challengeHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    private final Runnable challengeReload = () -> { if (webView != null) webView.reload(); };

    // Insets reales del sistema (px), medidos por la jerarquía de vistas y
    // empujados también como CSS a la página.
    private volatile int insetTopPx = 0,  insetBottomPx = 0;
    private boolean imeVisible = false;
    // Estado que la web declara por su bridge.
    private volatile boolean jsScrollKnown = false;  // ¿la web informó su scroll?
    private volatile boolean jsAtTop = true;
    private volatile boolean overlayOpen = false;
    /**
     * Once the page has reported preloading through onPreloading, onPageLoaded stops clearing
     * pagePreloading itself and leaves the decision to the page.
     */
    private volatile boolean preloadBridgeKnown = false;
    private boolean pagePreloading = false;
    private final android.os.Handler preloadHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Safety net for a page that never ends its preload: after 20 s it clears the flag, hides the
     * progress bar, asks the page to release its initial loader with timedOut set, and
     * re-evaluates the dock.
     */
    private final Runnable preloadFallback = () -> {
        pagePreloading = false;
        pageProgress.hide();
        js("window.EF&&EF.loading&&EF.loading.releaseInitial({timedOut:true})");
        updateDock(false);
    };
    /**
     * Page-controlled veto on pull-to-refresh, set through setPullToRefresh and checked first in
     * canPullToRefresh.
     */
    private volatile boolean pullAllowed = true;
    // ¿La página actual muestra la barra nativa?
    private boolean shellPage = false;
    private boolean coachAvailable = false;
    private boolean dockShown = false;
    /**
     * Starting palette, used until restoreShellTheme or the page supplies one.
     */
    private ShellPalette shellPalette = ShellPalette.legacy("dark", "#000000");
    /**
     * These three dp values, plus the bottom inset, make up the --native-bar height sent to the
     * page, for example 24 + 64 + 12 + 8 = 108.
     */
    private static final int BAR_CLEARANCE_DP = 12;
    private static final int BAR_HEIGHT_DP = 64;
    private static final int DOCK_GAP_DP = 8;
    /**
     * One pending pair of permission outcomes; the permission launcher reads and clears them, so a
     * second requirePermissions call before the result replaces the first pair.
     */
    private Runnable onPermissionsGranted, onPermissionsDenied;

    // Callback pendiente del selector de archivos.
    private ValueCallback<Uri[]> filePathCallback;

    private ActivityResultLauncher<Intent> fileChooserLauncher;
    private ActivityResultLauncher<String[]> permissionLauncher;

    private SensorManager sensorManager;
    private SensorEventListener stepListener;
    /**
     * Read by the splash-screen keep-on-screen condition; cleared by the first page load, an
     * error, an edge challenge, or the 3.5 s timer in onCreate, whichever comes first.
     */
    private volatile boolean keepSplash = true;
    private String currentPage = "";
    /**
     * Remembers that the page asked for live steps, so onResume can re-register the sensor
     * listener that onPause removed.
     */
    private volatile boolean liveStepsWanted = false;
    /**
     * Timestamp in ms of the last live step push; starting at 0 means the first sensor reading is
     * pushed right away.
     */
    private long lastStepsPush = 0;
    // La carga falló y la pantalla de error está visible.
    private boolean loadFailed = false;
    // Fallo de render del proceso de la WebView: se recrea la activity y
    // se recarga la URL guardada (camino vía savedInstanceState).
    private String rendererGoneUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash must be installed before super.onCreate, as the AndroidX splash API requires.
        SplashScreen splash = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        PhoneSurfaces.installShortcuts(this);
        splash.setKeepOnScreenCondition(() -> keepSplash);
        // Hard cap so the splash never stays up longer than 3.5 s even if no page event arrives.
        new android.os.Handler(android.os.Looper.getMainLooper())
                .postDelayed(() -> keepSplash = false, 3500);
        // Edge-to-edge: la WebView se dibuja bajo las barras; los insets
        // reales se miden abajo y se entregan a la página.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);

        root = findViewById(R.id.root);
        webView = findViewById(R.id.webview);
        refreshLayout = findViewById(R.id.refresh);
        pageProgress = findViewById(R.id.page_progress);
        tabDock = findViewById(R.id.tab_dock);
        tabScrim = findViewById(R.id.tab_scrim);
        tabBarView = findViewById(R.id.tab_bar);
        tabIsland = findViewById(R.id.tab_island);
        tabIslandIcon = findViewById(R.id.tab_island_icon);
        errorView = findViewById(R.id.error_view);
        errorDetail = findViewById(R.id.error_detail);
        errorTitle = findViewById(R.id.error_title);

        // Order matters: applyShellPalette paints tabBar and its views, so the tab bar must exist
        // before restoreShellTheme. applyShellPalette runs inline here because runOnUiThread
        // executes at once on the UI thread, which means configureRefresh already sees the
        // restored accent.
        configureTabBar();
        restoreShellTheme();
        applyWindowInsets();
        // Activity result launchers must be registered during creation, before the activity is
        // started.
        registerLaunchers();
        configureWebView();
        configureRefresh();
        configureErrorScreen();
        configureBackButton();

        // Publishes this instance for the static notify methods; onResume sets it again, so after
        // recreation the newest instance wins.
        live = new WeakReference<>(this);
        StepTrackingService.start(this);
        SleepTracker.restoreNotification(this);
        notifyHealthChanged();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        SleepTracker.ensureChannels(this);
        HealthAlarms.rescheduleAll(this);

        // Tras un fallo del renderizador se carga la URL guardada; si no, se
        // restaura el estado de la WebView o se carga la URL de inicio.
        String resumeUrl = savedInstanceState == null
                ? null : savedInstanceState.getString(KEY_RESUME_URL);
        // The three start paths are tried in order: a URL saved after a renderer crash, the
        // restored WebView back-forward state, and finally the URL taken from the launch intent.
        // restoreState returning null means nothing usable was saved.
        if (resumeUrl != null) {
            webView.loadUrl(resumeUrl);
        } else if (savedInstanceState == null
                || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(resolveStartUrl(getIntent()));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored so that later getIntent calls see it; any deep link it carries
        // replaces the current page.
        setIntent(intent);
        String url = resolveStartUrl(intent);
        if (url != null) webView.loadUrl(url);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only one of the two is written: after a renderer crash the dead WebView's state is
        // skipped and only the URL survives.
        if (rendererGoneUrl != null) {
            outState.putString(KEY_RESUME_URL, rendererGoneUrl);
        } else {
            webView.saveState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        // Pending challenge reloads and preload fallbacks are dropped before the WebView is torn
        // down, so neither touches it afterwards.
        challengeHandler.removeCallbacksAndMessages(null);
        preloadHandler.removeCallbacksAndMessages(null);
        if (webView != null) {
            // The WebView is detached from its parent before destroy so the view tree no longer
            // references it.
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
        }
        super.onDestroy();
    }

    /** Llamado por el WebViewClient cuando el renderizador revienta. */
    void onRendererGone() {
        // Within one instance only the first crash triggers recreation; the URL falls back to the
        // start URL when the WebView reports none.
        if (rendererGoneUrl != null) return; // evitar bucles de recreación
        String url = webView.getUrl();
        rendererGoneUrl = url != null ? url : AppConfig.startUrl(this);
        runOnUiThread(this::recreate);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The step sensor is released while in the background, and cookies are flushed so the
        // session survives if the process is killed.
        unregisterStepListener();
        webView.onPause();
        android.webkit.CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        // Refrescar accesos directos, widgets y tareas programadas.
        PhoneSurfaces.refresh(this);
        WidgetRefreshService.schedule(this, true);
        GlobalNotifications.schedule(this);
        live = new WeakReference<>(this);
        OfflineSyncService.schedule(this);
        notifyWidgetChanged();
        // With live steps wanted, the listener is re-registered; otherwise, when counting is
        // enabled, the current count is read once and pushed to the page.
        if (liveStepsWanted) registerStepListener();
        else if (StepCounter.isEnabled(this)) {
            // Leer la cuenta del sensor al volver a la app.
            StepCounter.readOnce(this, this::pushSteps);
        }
    }

    // --- Podómetro en directo ---------------------------------------------

    void startLiveSteps() {
        // The flag is set before the UI-thread post, so a pause or resume in between already sees
        // the new intent.
        liveStepsWanted = true;
        runOnUiThread(this::registerStepListener);
    }

    void stopLiveSteps() {
        liveStepsWanted = false;
        runOnUiThread(this::unregisterStepListener);
    }

    private void registerStepListener() {
        // Idempotent: a second call while a listener exists does nothing. Registration also
        // requires a hardware step counter, granted permission and counting enabled.
        if (stepListener != null || sensorManager == null) return;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sensor == null || !StepCounter.hasPermission(this)
                || !StepCounter.isEnabled(this)) return;
        // The health-account owner is captured at registration; readings that arrive after the
        // owner changes are dropped so steps are not credited to another account.
        final String stepOwner = HealthAccount.owner(this);
        stepListener = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent event) {
                if (!stepOwner.equals(HealthAccount.owner(MainActivity.this))) return;
                // TYPE_STEP_COUNTER reports the cumulative step total since boot in values[0];
                // StepCounter turns it into today's count.
                StepCounter.onReading(MainActivity.this, event.values[0]);
                long now = System.currentTimeMillis();
                // Pushes to the page at most once per second: with readings at 0, 400 and 1100 ms,
                // only the ones at 0 and 1100 ms are sent. Every reading is still stored.
                if (now - lastStepsPush >= 1000) {
                    lastStepsPush = now;
                    pushSteps();
                }
            }
            @Override public void onAccuracyChanged(Sensor s, int a) {}
        };
        sensorManager.registerListener(stepListener, sensor,
                SensorManager.SENSOR_DELAY_UI);
    }

    private void unregisterStepListener() {
        if (stepListener != null && sensorManager != null) {
            sensorManager.unregisterListener(stepListener);
        }
        // Cleared even when there is no sensor manager, so registerStepListener can run again
        // later.
        stepListener = null;
    }

    // --- Permiso y estado al consentir desde la web ------------------------

    void enableSteps() {
        // The permission flow runs on the UI thread because the result launcher and dialogs need
        // it. Either branch ends with a steps-permission event telling the page whether access was
        // granted.
        runOnUiThread(() -> {
            Runnable ok = () -> {
                StepCounter.setEnabled(this, true);
                StepTrackingService.start(this);
                HealthAlarms.scheduleStepsSnapshot(this);
                // The granted event is sent only after the first reading has been pushed, so the
                // page already has a count when it learns of the grant.
                StepCounter.readOnce(this, () -> {
                    pushSteps();
                    dispatch("ef:native", "{\"type\":\"steps-permission\",\"granted\":true}");
                });
                if (liveStepsWanted) registerStepListener();
            };
            Runnable ko = () -> dispatch("ef:native",
                    "{\"type\":\"steps-permission\",\"granted\":false}");
            // ACTIVITY_RECOGNITION is a runtime permission only from API 29; below that the grant
            // path runs directly.
            if (Build.VERSION.SDK_INT >= 29) {
                requirePermissions(
                        new String[]{android.Manifest.permission.ACTIVITY_RECOGNITION}, ok, ko);
            } else ok.run();
        });
    }

    void requestNotifications() {
        runOnUiThread(() -> {
            Runnable ok = () ->
                    dispatch("ef:native", "{\"type\":\"notif-permission\",\"granted\":true}");
            Runnable ko = () ->
                    dispatch("ef:native", "{\"type\":\"notif-permission\",\"granted\":false}");
            // POST_NOTIFICATIONS exists only from API 33; on earlier versions notifications count
            // as allowed and the page is told so at once.
            if (Build.VERSION.SDK_INT >= 33) {
                requirePermissions(
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, ok, ko);
            } else ok.run();
        });
    }

    private void pushSteps() {
        // The JSON is built by concatenation, so today() and todaySteps must produce values that
        // are valid inside a JSON string and as a number.
        dispatch("ef:steps", "{\"date\":\"" + StepCounter.today()
                + "\",\"steps\":" + StepCounter.todaySteps(this) + "}");
    }

    /** Avisa a la web abierta de que cambiaron los datos de salud. */
    static void notifyHealthChanged() {
        // Does nothing when no instance is alive or the activity has been collected; this is why
        // these methods are static.
        MainActivity a = live.get();
        if (a != null) a.dispatch("ef:native", "{\"type\":\"health-changed\"}");
    }

    /** Avisa a la web abierta de que cambiaron los datos de los widgets. */
    static void notifyWidgetChanged() {
        MainActivity a = live.get();
        if (a != null) a.dispatch("ef:native", "{\"type\":\"widget-changed\"}");
    }

    private void dispatch(String type, String json) {
        // The json argument is spliced in as a JavaScript object literal and type sits between
        // single quotes, so callers must pass well-formed JSON and a type without quotes.
        js("window.dispatchEvent(new CustomEvent('" + type + "',{detail:" + json + "}))");
    }

    // --- Insets reales: medidos aquí, entregados a la web vía CSS ----------

    /**
     * Mide las barras del sistema y las entrega a la web como variables CSS;
     * la página también las lee con window.EFNative.insets() al arrancar.
     */
    private void applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // Display cutouts are merged with the system bars, so a notch counts toward the top
            // inset.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            insetTopPx = bars.top;
            insetBottomPx = bars.bottom;
            // Solo los laterales (y el teclado) se aplican como padding aquí;
            // los insets superior e inferior los resuelve la web por CSS.
            v.setPadding(bars.left, 0, bars.right, imeVisible ? ime.bottom : 0);
            // The dock floats DOCK_GAP_DP above the navigation bar.
            tabDock.setPadding(tabDock.getPaddingLeft(), tabDock.getPaddingTop(),
                    tabDock.getPaddingRight(), bars.bottom + dp(DOCK_GAP_DP));
            ViewGroup.LayoutParams scrimLayoutParams = tabScrim.getLayoutParams();
            // The scrim covers the navigation bar plus 116 dp, enough to sit behind the dock.
            scrimLayoutParams.height = bars.bottom + dp(116);
            tabScrim.setLayoutParams(scrimLayoutParams);
            ViewGroup.MarginLayoutParams progressLayoutParams =
                    (ViewGroup.MarginLayoutParams) pageProgress.getLayoutParams();
            progressLayoutParams.topMargin = bars.top;
            pageProgress.setLayoutParams(progressLayoutParams);
            // El indicador de refresco aparece por debajo de la barra superior.
            refreshLayout.setProgressViewOffset(false,
                    bars.top + dp(16), bars.top + dp(84));
            // Re-evaluated here because imeVisible may have changed; the dock hides while the
            // keyboard is up.
            updateDock(false);
            pushInsetsToPage();
            // Consuming the insets stops child views from applying them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /** Insets en CSS px (ya en dp). */
    String insetsJson() {
        // Converts pixels to dp, which match CSS px in the WebView. With density 2.75, top 132 px
        // and bottom 66 px give top 48, bottom 24 and bar 24 + 64 + 12 + 8 = 108.
        float d = getResources().getDisplayMetrics().density;
        int top = Math.round(insetTopPx / d), bottom = Math.round(insetBottomPx / d);
        int bar = bottom + BAR_HEIGHT_DP + BAR_CLEARANCE_DP + DOCK_GAP_DP;
        // Locale.US keeps the digits ASCII, so the string stays valid JSON whatever the device
        // locale.
        return String.format(java.util.Locale.US,
                "{\"--native-top\":%d,\"--native-bottom\":%d,\"--native-bar\":%d}",
                top, bottom, bar);
    }

    /** Empuja los insets a la página ya abierta. */
    void pushInsetsToPage() {
        runOnUiThread(() -> {
            if (webView == null) return;
            // Marks the document with data-native-shell and sets each key as a CSS custom property
            // with a px suffix; errors are swallowed so a page that is only half built is not
            // affected.
            webView.evaluateJavascript("(function(){try{var v=" + insetsJson()
                    + ",r=document.documentElement;r.setAttribute('data-native-shell','1');"
                    + "for(var k in v){r.style.setProperty(k,v[k]+'px');}}catch(e){}})();", null);
        });
    }

    // --- WebView ----------------------------------------------------------

    private void configureWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Pop-ups and multiple windows are allowed here; how new windows are handled depends on
        // the chrome client.
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setGeolocationEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // UA con sufijo propio para que el servidor reconozca la app.
        s.setUserAgentString(s.getUserAgentString() + " " + AppConfig.UA_TAG);
        AppConfig.rememberUserAgent(this, s.getUserAgentString());
        // Tamaño de texto fijo al 100%, sin escalado del sistema.
        s.setTextZoom(100);
        // Sin oscurecimiento automático: la web pinta sus propios temas.
        if (androidx.webkit.WebViewFeature.isFeatureSupported(
                androidx.webkit.WebViewFeature.ALGORITHMIC_DARKENING)) {
            androidx.webkit.WebSettingsCompat.setAlgorithmicDarkeningAllowed(s, false);
        }

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView.
        cm.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new EFWebViewClient(this));
        webView.setWebChromeClient(new EFChromeClient(this));
        // The bridge is exposed to page scripts as window.EFNative; the document-start script and
        // the page both read insets through it.
        webView.addJavascriptInterface(new NativeBridge(this), "EFNative");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The document-start script runs before any page script on every origin ("*"), so CSS
        // insets exist before first paint. pushInsetsToPage repeats the work after load and on
        // inset changes.
        if (androidx.webkit.WebViewFeature.isFeatureSupported(
                androidx.webkit.WebViewFeature.DOCUMENT_START_SCRIPT)) {
            androidx.webkit.WebViewCompat.addDocumentStartJavaScript(webView,
                    "(function(){try{var n=window.EFNative;if(!n||!n.insets)return;"
                    + "var v=JSON.parse(n.insets()),r=document.documentElement;"
                    + "r.setAttribute('data-native-shell','1');"
                    + "for(var k in v){r.style.setProperty(k,v[k]+'px');}}catch(e){}})();",
                    Collections.singleton("*"));
        }

        // Las descargas de la web van al DownloadManager, con la cookie de
        // sesión adjunta, a la carpeta de Descargas.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                android.app.DownloadManager.Request req = new android.app.DownloadManager.Request(Uri.parse(url));
                // The WebView session cookie and user agent are forwarded so the server treats the
                // download like the page request.
                req.addRequestHeader("Cookie", android.webkit.CookieManager.getInstance().getCookie(url));
                req.addRequestHeader("User-Agent", userAgent);
                req.setMimeType(mimeType);
                req.setNotificationVisibility(
                        android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file name comes from Content-Disposition, the URL or the MIME type, and the
                // file is saved to the public Downloads folder.
                String name = android.webkit.URLUtil.guessFileName(url, contentDisposition, mimeType);
                req.setDestinationInExternalPublicDir(
                        android.os.Environment.DIRECTORY_DOWNLOADS, name);
                android.app.DownloadManager dm = (android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                if (dm != null) dm.enqueue(req);
                toast(getString(R.string.download_started));
            } catch (Exception e) {
                toast(getString(R.string.download_failed));
            }
        });

        // Remote debugging of page content is turned on only in debug builds.
        if (BuildConfig.DEBUG) WebView.setWebContentsDebuggingEnabled(true);
    }

    // --- Pull-to-refresh nativo ---------------------------------------------

    private void configureRefresh() {
        // Siempre activo: el callback de scroll del hijo decide si se permite
        // el gesto.
        refreshLayout.setEnabled(true);
        refreshLayout.setColorSchemeColors(shellPalette.accent);
        refreshLayout.setProgressBackgroundColorSchemeColor(0xFF1C1C1E);
        // The callback returns true when the child "can scroll up", which blocks the gesture, so
        // it returns the negation of canPullToRefresh.
        refreshLayout.setOnChildScrollUpCallback((parent, child) -> !canPullToRefresh());
        refreshLayout.setOnRefreshListener(() -> {
            haptic("confirm");
            // A confirm haptic marks the pull, then the page reloads; onPageLoaded stops the
            // spinner.
            webView.reload();
        });
    }

    private boolean canPullToRefresh() {
        // Every gate must pass: page permission, no overlay, no preload, no error screen, and the
        // page at its top. Example: after a report of atTop=false, a WebView scrollY of 0 still
        // blocks the pull.
        return pullAllowed && !overlayOpen && !pagePreloading && !loadFailed
                && (jsScrollKnown ? jsAtTop : webView.getScrollY() == 0);
    }

    // --- Barra de pestañas: UI nativa sobre la web ------------------------

    private void configureTabBar() {
        // Black scrim until a palette is applied, matching the legacy default.
        paintScrim(0xFF000000);
        tabBar = new NativeTabBar(tabBarView, (tab, reselected) -> {
            // The "more" tab never navigates; it opens the sheet instead.
            if (tab == NativeTabBar.Tab.MAS) {
                openMoreSheet();
                return;
            }
            // Tapping the already selected tab on its own page only scrolls the page to the top;
            // any other tab loads its page and resets history.
            if (reselected && tab.page.equals(currentPage)) {
                js("window.EF&&EF.native&&EF.native.scrollTop()");
            } else {
                navigateToPage(tab.page, true);
            }
        });
        tabIslandIcon.setText(ShellIcons.COACH);
        tabIsland.setOnClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            js("window.EF&&EF.native&&EF.native.openCoach()");
        });
        // Same press feedback as the tabs.
        NativeTabBar.pressable(tabIsland);
        applyShellPalette(shellPalette, false);
    }

    /** Carga una página de la web; como pestaña, reinicia la pila (clearHistory). */
    void navigateToPage(String page, boolean restartStack) {
        // Offline, only these two pages are refused, with a toast; everything else is attempted
        // and left to the page's offline handling.
        if (!NetworkStatus.connected(this)
                && (page.startsWith("Community.php") || page.startsWith("Suscripcion.php"))) {
            toast("Esta sección requiere internet. Tus registros siguen disponibles sin conexión.");
            return;
        }
        // The flag is consumed in onPageLoaded, so the history reset happens once this load
        // finishes.
        clearHistoryOnLoad = restartStack;
        webView.loadUrl(AppConfig.baseUrl(this) + "pages/" + page);
    }

    private void openMoreSheet() {
        // The sheet receives the current page, whether the coach is available, and the debug flag;
        // each action is routed to the page or to a native dialog.
        MoreSheet.show(this, shellPalette, currentPage, coachAvailable, BuildConfig.DEBUG,
                new MoreSheet.Actions() {
                    @Override public void navigate(String page) { navigateToPage(page, true); }
                    @Override public void coach() {
                        js("window.EF&&EF.native&&EF.native.openCoach()");
                    }
                    @Override public void theme() {
                        js("window.EF&&EF.native&&EF.native.openTheme()");
                    }
                    @Override public void server() { showServerDialog(); }
                    // Logout asks for confirmation first, then asks the page to perform it.
                    @Override public void logout() {
                        new MaterialAlertDialogBuilder(MainActivity.this)
                                .setTitle(R.string.logout_confirm_title)
                                .setMessage(R.string.logout_confirm_message)
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.more_logout,
                                        (dialog, which) ->
                                                js("window.EF&&EF.native&&EF.native.logout()"))
                                .show();
                    }
                });
    }

    private boolean dockShouldShow() {
        // The dock shows only on shell pages and only when no overlay, preload, keyboard or error
        // screen is present.
        return shellPage && !overlayOpen && !pagePreloading && !imeVisible && !loadFailed;
    }

    private void updateDock(boolean animate) {
        boolean show = dockShouldShow();
        // Returning early when nothing changes keeps repeated calls cheap and stops them from
        // restarting running animations.
        if (show == dockShown) return;
        dockShown = show;
        // Running animations are cancelled so a hide that is still in flight cannot end with its
        // end action after a show.
        tabDock.animate().cancel();
        tabScrim.animate().cancel();
        if (show) {
            tabScrim.setVisibility(View.VISIBLE);
            tabScrim.animate().alpha(1f).setDuration(animate ? 260 : 0).start();
            // Entry from the fully hidden state starts 28 dp lower and transparent when animated;
            // otherwise it appears in place.
            if (tabDock.getVisibility() != View.VISIBLE) {
                tabDock.setVisibility(View.VISIBLE);
                tabDock.setAlpha(animate ? 0f : 1f);
                tabDock.setTranslationY(animate ? dp(28) : 0f);
            }
            tabDock.animate().alpha(1f).translationY(0f)
                    .setDuration(animate ? 260 : 0)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator(2f))
                    .start();
        } else {
            tabScrim.animate().alpha(0f).setDuration(animate ? 180 : 0)
                    .withEndAction(() -> { if (!dockShown) tabScrim.setVisibility(View.GONE); }).start();
            tabDock.animate().alpha(0f).translationY(dp(28))
                    .setDuration(animate ? 180 : 0)
                    .withEndAction(() -> { if (!dockShown) tabDock.setVisibility(View.GONE); }).start();
        }
    }

    // --- Navegación -------------------------------------------------------

    private boolean clearHistoryOnLoad = false;

    void onPageStarted(String url) {
        // Cada carga completa arranca sin estado del bridge; si la web no
        // libera la precarga, el respaldo la cierra a los 20 s.
        jsScrollKnown = false;
        overlayOpen = false;
        preloadBridgeKnown = false;
        pagePreloading = true;
        preloadHandler.removeCallbacks(preloadFallback);
        preloadHandler.postDelayed(preloadFallback, 20000);
        // A new load clears the error flag; on an edge challenge, onEdgeChallenge sets it again.
        loadFailed = false;
        pageProgress.hide();
        String page = pageOf(url);
        NativeTabBar.Tab tab = NativeTabBar.Tab.forPage(page);
        // Without a matching tab the dock is hidden at once. With a match, the tab is selected but
        // shellPage keeps its value until onPageInfo reports it.
        if (tab == null) shellPage = false;
        else tabBar.select(tab);
        currentPage = page;
        updateDock(false);
    }

    /** Sincroniza la pestaña con la URL nueva. */
    void onUrlChanged(String url) {
        // Unlike onPageStarted, this only syncs the tab and currentPage and leaves dock and bridge
        // state untouched.
        String page = pageOf(url);
        NativeTabBar.Tab t = NativeTabBar.Tab.forPage(page);
        if (t != null) tabBar.select(t);
        currentPage = page;
    }

    /** La página terminó de cargar. */
    void onPageLoaded(String url) {
        keepSplash = false;
        pageProgress.hide();
        // When the page has never reported preloading, the native load finishing counts as the end
        // of preloading.
        if (!preloadBridgeKnown) {
            pagePreloading = false;
            preloadHandler.removeCallbacks(preloadFallback);
        }
        refreshLayout.setRefreshing(false);
        // A successful load hides the error screen and resets the challenge backoff; a load that
        // ended on a failure leaves both alone.
        if (!loadFailed) {
            hideError();
            challengeTries = 0;
            challengeHandler.removeCallbacks(challengeReload);
        }
        if (clearHistoryOnLoad) {
            // The history is cleared after the load completes, so the tab's page stays as the only
            // entry and back cannot return to earlier pages.
            webView.clearHistory();
            clearHistoryOnLoad = false;
        }
        pushInsetsToPage(); // la vista es nueva en cada recarga
    }

    /** La web anuncia al cargar qué pantalla es. */
    void onPageInfo(String json) {
        // Malformed JSON is ignored and the previous state kept. A missing or empty "page" keeps
        // currentPage, while missing "shell" or "coach" default to false.
        runOnUiThread(() -> {
            try {
                org.json.JSONObject o = new org.json.JSONObject(json);
                shellPage = o.optBoolean("shell", false);
                coachAvailable = o.optBoolean("coach", false);
                String pg = o.optString("page", currentPage);
                if (!pg.isEmpty()) currentPage = pg;
                NativeTabBar.Tab tab = NativeTabBar.Tab.forPage(currentPage);
                if (tab != null) tabBar.select(tab);
                tabIsland.setVisibility(coachAvailable ? View.VISIBLE : View.GONE);
                // Animated, because this is when a page first declares itself a shell page.
                updateDock(true);
            } catch (Exception ignored) {}
        });
    }

    /** Scroll reportado por la web (bridge). */
    void onScrollState(boolean atTop) {
        // Written from the bridge and read on the UI thread by the refresh callback, hence the
        // volatile fields.
        jsAtTop = atTop;
        jsScrollKnown = true;
    }

    /** Una hoja o modal de la web se abrió/cerró: retirar dock y arrastre. */
    void onOverlayOpen(boolean open) {
        overlayOpen = open;
        // The flag is set at once so canPullToRefresh sees it; the dock update is posted to the UI
        // thread.
        runOnUiThread(() -> updateDock(true));
    }

    void setPullToRefresh(boolean enabled) {
        pullAllowed = enabled;
    }

    /** Vibración táctil pedida por la web. */
    void haptic(String type) {
        // API 30 added CONFIRM and REJECT; older devices get VIRTUAL_KEY and LONG_PRESS. A null or
        // unknown type gives a light CLOCK_TICK.
        runOnUiThread(() -> webView.performHapticFeedback(switch (type == null ? "" : type) {
            case "confirm" -> Build.VERSION.SDK_INT >= 30
                    ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY;
            case "reject" -> Build.VERSION.SDK_INT >= 30
                    ? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS;
            case "medium" -> HapticFeedbackConstants.VIRTUAL_KEY;
            default -> HapticFeedbackConstants.CLOCK_TICK;
        }));
    }

    /** Tema base de la web → colores de la capa nativa. */
    void applyShellTheme(String base, String backgroundHex, boolean persist) {
        // Builds a palette from only a base name and a background colour.
        applyShellPalette(ShellPalette.legacy(base, backgroundHex), persist);
    }

    /** La web informa si la página sigue precargando. */
    void onPreloading(boolean busy) {
        preloadBridgeKnown = true;
        runOnUiThread(() -> {
            // Each report replaces the state: busy re-arms the 20 s fallback, idle clears it and
            // animates the dock back in.
            pagePreloading = busy;
            pageProgress.hide();
            preloadHandler.removeCallbacks(preloadFallback);
            if (busy) preloadHandler.postDelayed(preloadFallback, 20000);
            updateDock(!busy);
        });
    }

    void applyShellPalette(String json, boolean persist) {
        ShellPalette palette = ShellPalette.parse(json);
        // A palette that does not parse is ignored, leaving the current colours.
        if (palette != null) applyShellPalette(palette, persist);
    }

    private void applyShellPalette(ShellPalette palette, boolean persist) {
        runOnUiThread(() -> {
            shellPalette = palette;
            boolean light = palette.light;
            int bg = palette.background;
            // Status and navigation bar icons turn dark on light palettes so they stay readable.
            WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(
                    getWindow(), getWindow().getDecorView());
            bars.setAppearanceLightStatusBars(light);
            bars.setAppearanceLightNavigationBars(light);
            // The same background goes on root, WebView and decor, so no contrasting colour
            // flashes between loads or behind the bars.
            root.setBackgroundColor(bg);
            webView.setBackgroundColor(bg);
            getWindow().getDecorView().setBackgroundColor(bg);
            tintGlass(tabBarView.getBackground(), palette);
            tintGlass(tabIsland.getBackground(), palette);
            paintScrim(bg);
            tabBar.setPalette(palette);
            tabIslandIcon.setTextColor(palette.accent);
            pageProgress.setIndicatorColor(palette.accent);
            refreshLayout.setColorSchemeColors(palette.accent);
            refreshLayout.setProgressBackgroundColorSchemeColor(palette.surface);
            // The legacy keys are written next to the full palette JSON, so restoreShellTheme can
            // fall back to them.
            if (persist) {
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .putString("base", light ? "light" : "dark")
                        .putString("bg", ShellPalette.hex(bg))
                        .putString("palette", palette.json()).apply();
            }
        });
    }

    private void restoreShellTheme() {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The full palette is preferred; otherwise the legacy base and bg pair is used, with a
        // black background when bg is missing. With neither, the default palette stays.
        ShellPalette palette = ShellPalette.parse(p.getString("palette", null));
        if (palette != null) applyShellPalette(palette, false);
        else {
            String base = p.getString("base", null);
            if (base != null) applyShellTheme(base, p.getString("bg", "#000000"), false);
        }
    }

    /** Tiñe el fondo degradado de la barra o la isla con la paleta, casi opaco. */
    private void tintGlass(android.graphics.drawable.Drawable bg, ShellPalette palette) {
        if (!(bg instanceof GradientDrawable)) return;
        // The drawable is mutated first so the tint does not change other views sharing the same
        // drawable state.
        GradientDrawable g = (GradientDrawable) bg.mutate();
        g.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        // Both stops get alpha 0xf9 (249 of 255). For example, highlight 0xFF203040 becomes
        // 0xF9203040 at the top, fading to the surface colour below.
        g.setColors(new int[]{
                (0xf9 << 24) | (palette.highlight & 0xffffff),
                (0xf9 << 24) | (palette.surface & 0xffffff)
        });
        // The stroke is removed so only the gradient shows.
        g.setStroke(0, 0);
    }

    /** Pinta el gradiente de tab_scrim con el color de página recibido:
     *  mismo color base, alfa 0→0.60→0.90. */
    private void paintScrim(int bg) {
        // The alpha is stripped and then set per stop: bg 0xFF101820 gives 0x00101820, 0x99101820
        // and 0xE6101820, so the top is fully transparent.
        int color = 0xffffff & bg;
        GradientDrawable scrim = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{color, (0x99 << 24) | color, (0xe6 << 24) | color});
        tabScrim.setBackground(scrim);
    }

    private void configureErrorScreen() {
        // Retry cancels any pending challenge reload and loads the start URL rather than the page
        // that failed.
        findViewById(R.id.error_retry).setOnClickListener(v -> {
            challengeHandler.removeCallbacks(challengeReload);
            hideError();
            webView.loadUrl(AppConfig.startUrl(this));
        });
        findViewById(R.id.error_server).setOnClickListener(v -> showServerDialog());
    }

    private void configureBackButton() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The error screen has no page to return to, so back closes the activity.
                if (errorView.getVisibility() == View.VISIBLE) {
                    finish();
                // Primero la web decide (p. ej. cerrar un modal abierto); si
                // no lo gestiona, back de navegación, vuelta a Inicio o salir.
                } else {
                    // The page answers first; evaluateJavascript hands back its result
                    // JSON-encoded, so only the string "true" means the page handled back itself.
                    webView.evaluateJavascript(
                        "(function(){try{return !!(window.EF&&EF.native&&EF.native.back());}"
                        + "catch(e){return false;}})()",
                        result -> {
                            if ("true".equals(result)) return;
                            if (webView.canGoBack()) webView.goBack();
                            else if (shellPage && !"Dashboard.php".equals(currentPage)) {
                                tabBar.select(NativeTabBar.Tab.INICIO);
                                navigateToPage("Dashboard.php", true);
                            } else finish();
                        });
                }
            }
        });
    }

    // --- Resolución de destino: enlaces efapp: y URLs internas -------------

    private String resolveStartUrl(Intent intent) {
        // Only VIEW intents with data are considered; anything else opens the start URL.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null) {
            Uri data = intent.getData();
            if ("efapp".equals(data.getScheme())) {
                // efapp:<destino> → pages/<destino>
                String page = data.toString().substring("efapp:".length())
                        .replaceAll("^/+", "");
                return page.isEmpty() ? AppConfig.startUrl(this)
                        : AppConfig.baseUrl(this) + "pages/" + page;
            }
            // Other URLs open only if AppConfig treats them as internal; any other link falls
            // through to the start URL.
            if (AppConfig.isInternal(this, data.toString())) {
                return data.toString();
            }
        }
        return AppConfig.startUrl(this);
    }

    // --- Challenge anti-bot del edge -------------------------------------

    /** Muestra la espera del challenge JS y programa una recarga diferida,
        con espera creciente según el número de intentos. */
    void onEdgeChallenge() {
        pagePreloading = false;
        preloadHandler.removeCallbacks(preloadFallback);
        // The try count grows with each challenge and sets the delay through EdgeChallenge; a
        // successful load or showError resets it to 0.
        challengeTries++;
        long delay = EdgeChallenge.delayMs(challengeTries);
        // Marking the load as failed hides the dock and blocks pull-to-refresh until the scheduled
        // reload starts a new page.
        loadFailed = true;
        keepSplash = false;
        errorTitle.setText(R.string.challenge_title);
        // Seconds are truncated for display: a 2500 ms delay shows 2.
        errorDetail.setText(getString(R.string.challenge_detail_fmt, (int) (delay / 1000)));
        // Unlike showError, the refresh layout stays visible here.
        errorView.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
        pageProgress.hide();
        updateDock(false);
        challengeHandler.removeCallbacks(challengeReload);
        // Any earlier pending reload is replaced, so only one is ever queued.
        challengeHandler.postDelayed(challengeReload, delay);
    }

    // --- Pantalla de error dedicada --------------------------------------

    void showError(String detail) {
        pagePreloading = false;
        preloadHandler.removeCallbacks(preloadFallback);
        // A real error cancels any scheduled challenge reload and resets the backoff.
        challengeHandler.removeCallbacks(challengeReload);
        challengeTries = 0;
        errorTitle.setText(R.string.error_title);
        loadFailed = true;
        keepSplash = false;
        errorDetail.setText(detail);
        errorView.setVisibility(View.VISIBLE);
        // The WebView container is hidden so only the error screen shows; hideError brings it
        // back.
        refreshLayout.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        pageProgress.hide();
        updateDock(false);
    }

    void hideError() {
        // Clearing the flag before updateDock lets the dock return on shell pages.
        loadFailed = false;
        errorView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        updateDock(false);
    }

    /** ¿Hubo un error real de carga? */
    boolean hasLoadFailed() {
        // onPageLoaded and showError are the points that read and set this flag.
        return loadFailed;
    }

    // --- Selector de servidor --------------------------------------------

    void showServerDialog() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("http://192.168.1.50/Essential%20Fitness1/");
        // Prefilled with the current base so small edits are easy.
        input.setText(AppConfig.baseUrl(this));
        int pad = dp(20);
        input.setPadding(pad, pad, pad, pad);
        new AlertDialog.Builder(this)
                .setTitle(R.string.server_title)
                .setMessage(R.string.server_message)
                .setView(input)
                .setPositiveButton(R.string.server_save, (d, which) -> {
                    String url = input.getText().toString().trim();
                    // An empty entry closes the dialog without changes.
                    if (url.isEmpty()) return;
                    if (!url.startsWith("http")) url = "https://" + url;
                    Uri server = Uri.parse(url);
                    // Se exige host y se rechaza userinfo; http solo se
                    // admite en debug.
                    if (server.getHost() == null || server.getUserInfo() != null
                            || (!"https".equals(server.getScheme())
                            && !(BuildConfig.DEBUG && "http".equals(server.getScheme())))) {
                        Toast.makeText(this, "Introduce una URL HTTPS válida", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Cambiar de servidor desvincula la cuenta de salud anterior.
                    HealthAccount.bind(this, "");
                    AppConfig.setBaseUrl(this, url);
                    hideError();
                    // The new server's start page loads right away and any error screen is
                    // dismissed.
                    webView.loadUrl(AppConfig.startUrl(this));
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // --- Selector de archivos, cámara y permisos --------------------------

    private void registerLaunchers() {
        fileChooserLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> deliverFileChooserResult(result.getResultCode(), result.getData()));

        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                grants -> {
                    // An empty result map counts as a denial, as does any single refusal.
                    boolean allGranted = !grants.isEmpty() && !grants.containsValue(false);
                    Runnable ok = onPermissionsGranted;
                    Runnable ko = onPermissionsDenied;
                    // The stored callbacks are cleared before running them, so a callback that
                    // requests again can store its own pair.
                    onPermissionsGranted = null;
                    onPermissionsDenied = null;
                    if (allGranted) { if (ok != null) ok.run(); }
                    else { if (ko != null) ko.run(); }
                });
    }

    /** Pide los permisos que falten y ejecuta granted/denied según el
        resultado. */
    void requirePermissions(String[] permissions, Runnable granted, Runnable denied) {
        java.util.List<String> missing = new java.util.ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        // When everything is already granted, the granted callback runs synchronously and no
        // system dialog appears.
        if (missing.isEmpty()) { granted.run(); return; }
        onPermissionsGranted = granted;
        onPermissionsDenied = denied;
        permissionLauncher.launch(missing.toArray(new String[0]));
    }

    /** Abre el selector nativo (archivos / cámara). Un callback anterior
        pendiente se resuelve con null antes de reemplazarlo. */
    boolean openFileChooser(ValueCallback<Uri[]> callback, String[] acceptTypes, boolean multiple) {
        // Resolving the previous callback with null lets the WebView finish that request before a
        // new one replaces it.
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        filePathCallback = callback;

        // A camera request asks for the CAMERA permission; on denial the chooser still opens, just
        // without the camera option.
        if (FileChooserHelper.wantsCamera(acceptTypes)) {
            requirePermissions(
                    new String[]{android.Manifest.permission.CAMERA},
                    () -> launchChooser(acceptTypes, multiple, true),
                    () -> launchChooser(acceptTypes, multiple, false));
        } else {
            launchChooser(acceptTypes, multiple, false);
        }
        // Returning true tells the WebView that the chooser is handled and the callback will be
        // answered.
        return true;
    }

    private void launchChooser(String[] acceptTypes, boolean multiple, boolean camera) {
        FileChooserHelper.Request request =
                FileChooserHelper.build(this, acceptTypes, multiple, camera);
        // The camera output URI is kept because a camera capture may return no data, and
        // deliverFileChooserResult then falls back to it.
        cameraOutputUri = request.cameraUri;
        try {
            fileChooserLauncher.launch(request.intent);
        } catch (ActivityNotFoundException e) {
            // Without a matching app, the callback is resolved with a cancel so the page is not
            // left waiting.
            deliverFileChooserResult(Activity.RESULT_CANCELED, null);
            toast(getString(R.string.no_file_app));
        }
    }

    private Uri cameraOutputUri;

    /**
     * A callback that was already resolved is skipped. A cancel gives null; a multi-select gives
     * every ClipData URI; a single pick gives its data URI; an OK with no data gives the camera
     * URI if one exists.
     */
    private void deliverFileChooserResult(int resultCode, Intent data) {
        if (filePathCallback == null) return; // ya resuelto
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && (data.getData() != null || data.getClipData() != null)) {
                if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else {
                    results = new Uri[]{data.getData()};
                }
            } else if (cameraOutputUri != null) {
                results = new Uri[]{cameraOutputUri};
            }
        }
        filePathCallback.onReceiveValue(results);
        // The callback and camera URI are cleared after each delivery, so a late second result
        // does nothing.
        filePathCallback = null;
        cameraOutputUri = null;
    }

    WebView web() { return webView; }

    void toast(String message) {
        // Posted to the UI thread so callers on other threads can use it.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    void openExternal(String url) {
        try {
            // intent: URIs are parsed into full intents; anything else becomes a plain VIEW of the
            // URL.
            Intent intent = url.startsWith("intent:")
                    ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Como un navegador: solo actividades BROWSABLE, sin componente
            // ni selector explícitos y sin cesión de permisos sobre URIs.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // The component and selector are cleared so the system resolves the intent itself, and
            // URI-grant flags are stripped from whatever the link carried.
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(intent.getFlags()
                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            // NEW_TASK makes the external app open in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            toast(getString(R.string.no_app_for_link));
        }
    }

    boolean isAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    private void js(String code) {
        // Posted to the UI thread, because evaluateJavascript must be called there and callers may
        // be on the bridge thread.
        runOnUiThread(() -> webView.evaluateJavascript(code, null));
    }

    /** Segmento final de la ruta: "pages/Dashboard.php" → "Dashboard.php". */
    private static String pageOf(String url) {
        if (url == null) return "";
        String segment = Uri.parse(url).getLastPathSegment();
        return segment != null ? segment : "";
    }

    /**
     * Weak, so the static notify helpers never keep a destroyed activity alive; it starts with no
     * referent until onCreate sets it.
     */
    private static WeakReference<MainActivity> live = new WeakReference<>(null);

    private int dp(float value) {
        // Rounded to whole pixels: 12 dp at density 2.75 is 33 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
