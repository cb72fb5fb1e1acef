package com.renrivio.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * window.EFNative: the page's way into the native code. Calls arrive on the WebView's background
 * thread; each one hands over to the class that holds the logic.
 */
final class NativeBridge {
    private final MainActivity activity;
    private final Context context;

    NativeBridge(MainActivity activity) {
        this.activity = activity;
        context = activity.getApplicationContext();
    }

    // --- Shell ---

    @JavascriptInterface public String insets() { return activity.insetsJson(); }
    @JavascriptInterface public void pageInfo(String json) { activity.onPageInfo(json); }
    @JavascriptInterface public void scrollState(boolean atTop) { activity.onScrollState(atTop); }
    @JavascriptInterface public void overlay(boolean open) { activity.onOverlayOpen(open); }
    @JavascriptInterface public void pullToRefresh(boolean enabled) { activity.setPullToRefresh(enabled); }
    @JavascriptInterface public void preloading(boolean busy) { activity.onPreloading(busy); }
    @JavascriptInterface public void haptic(String type) { activity.haptic(type); }
    @JavascriptInterface public void shellTheme(String base, String backgroundHex) {
        activity.applyShellTheme(base, backgroundHex, true);
    }
    @JavascriptInterface public void shellPalette(String json) { activity.applyShellPalette(json, true); }
    @JavascriptInterface public void enableSteps() { activity.enableSteps(); }
    @JavascriptInterface public void requestNotifications() { activity.requestNotifications(); }
    @JavascriptInterface public void startLiveSteps() { activity.startLiveSteps(); }
    @JavascriptInterface public void stopLiveSteps() { activity.stopLiveSteps(); }
    @JavascriptInterface public boolean isAtLeast(int sdk) { return activity.isAtLeast(sdk); }

    // --- Account and data ---

    /** The page calls it after login with the user id, and with "" on logout. */
    @JavascriptInterface public void bindAccount(String userId) { HealthAccount.bind(context, userId); }
    @JavascriptInterface public void setReminders(String json) { AppReminders.set(context, json); }
    @JavascriptInterface public void setNotificationPolicy(String json) { AppReminders.setPolicy(context, json); }
    @JavascriptInterface public void setGlobalAlerts(boolean on) { GlobalNotifications.enabled(context, on); }
    @JavascriptInterface public boolean queueOffline(String json) { return OfflineSyncService.enqueue(context, json); }
    @JavascriptInterface public void ackOffline(String id) { OfflineSyncService.ack(context, id); }
    @JavascriptInterface public void confirmOffline(String id, String responseJson) {
        OfflineSyncService.confirm(context, id, responseJson);
    }
    @JavascriptInterface public void dismissWidgetErrors() { OfflineSyncService.dismissWidgetErrors(context); }
    @JavascriptInterface public String widgetState() { return WidgetActions.state(context); }
    @JavascriptInterface public void refreshWidgets() { WidgetRefreshService.refreshNow(context); }

    // --- Phone surfaces ---

    @JavascriptInterface public void setLockScreen(boolean enabled, boolean details) {
        PhoneSurfaces.prefs(context).edit().putBoolean("lock_enabled", enabled)
                .putBoolean("lock_details", details).commit();
        PhoneSurfaces.notification(context);
        WidgetRefreshService.schedule(context, true);
    }

    @JavascriptInterface public void setRouteDraft(boolean active) {
        PhoneSurfaces.prefs(context).edit().putBoolean("route_draft", active).commit();
        FitnessWidget.updateAll(context);
    }

    @JavascriptInterface public void setWidgetTheme(String name) {
        PhoneSurfaces.prefs(context).edit().putString(WidgetTheme.KEY, name).commit();
        PhoneSurfaces.refresh(context);
    }

    @JavascriptInterface public void pinWidget(String kind) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.requestPinAppWidget(new ComponentName(context,
                PhoneSurfaces.PROVIDERS[PhoneSurfaces.index(kind)]), null, null);
    }

    // --- Sleep ---

    @JavascriptInterface public void sleepStart() {
        SleepTracker.start(context, System.currentTimeMillis());
        MainActivity.notifyHealthChanged();
    }

    @JavascriptInterface public void sleepStop() {
        SleepTracker.stop(context, System.currentTimeMillis());
        MainActivity.notifyHealthChanged();
    }

    @JavascriptInterface public void setSleepSchedule(String json) {
        SleepTracker.setSchedule(context, json);
        HealthAlarms.scheduleSleep(context);
    }

    @JavascriptInterface public String sleepPending() { return SleepTracker.pending(context).toString(); }
    @JavascriptInterface public void ackSleep(long startMs) { SleepTracker.ack(context, startMs); }
}
