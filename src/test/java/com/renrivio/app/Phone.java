package com.renrivio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.util.SizeF;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import portal.PortalStub;

/** Test-side hands of the phone: what Android, the launcher and the web page do around the app. */
final class Phone {
    private Phone() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Network with internet (and validated, as an HTTPS base needs), or none. */
    static void online(boolean connected) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (connected) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Points the app at the stand-in as the server dialog would, and logs in as the web would. */
    static void signIn(PortalStub portal) {
        Context c = app();
        AppConfig.baseUrl(c);
        AppConfig.setBaseUrl(c, portal.baseUrl());
        CookieManager.getInstance().setCookie(portal.baseUrl(), portal.cookie);
        HealthAccount.bind(c, portal.userId);
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    static WebView web(MainActivity activity) { return activity.findViewById(R.id.webview); }

    static String loaded(MainActivity activity) { return shadowOf(web(activity)).getLastLoadedUrl(); }

    static NativeBridge bridge(MainActivity activity) {
        return (NativeBridge) shadowOf(web(activity)).getJavascriptInterface("EFNative");
    }

    static WebViewClient client(MainActivity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    /** The WebView's callbacks for one page load. */
    static void load(MainActivity activity, String url) {
        WebViewClient client = client(activity);
        client.onPageStarted(web(activity), url, null);
        client.onPageFinished(web(activity), url);
        idle();
    }

    /** The pending alarm whose broadcast has this action, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs a job as JobScheduler would and waits until it calls jobFinished. */
    static ShadowJobService runJob(Class<? extends JobService> type, int jobId) throws Exception {
        JobService service = Robolectric.buildService(type).create().get();
        service.onStartJob(params(jobId));
        ShadowJobService shadow = shadowOf(service);
        for (int i = 0; i < 400 && !shadow.getIsJobFinished(); i++) {
            Thread.sleep(25);
            idle();
        }
        idle();
        return shadow;
    }

    private static JobParameters params(int jobId) throws Exception {
        Constructor<?> constructor = JobParameters.class.getConstructors()[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] values = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) { values[i] = idSet ? 0 : jobId; idSet = true; }
            else if (types[i] == boolean.class) values[i] = false;
        }
        return (JobParameters) constructor.newInstance(values);
    }

    /** Adds a widget as a launcher would, then reports its size (dp) to the provider. */
    static int addWidget(Class<? extends FitnessWidget> provider, int widthDp, int heightDp) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        int id = shadowOf(manager).createWidget(provider, R.layout.fitness_widget);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES,
                new ArrayList<>(List.of(new SizeF(widthDp, heightDp))));
        manager.updateAppWidgetOptions(id, options);
        shadowOf(manager).getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app(), manager, id, options);
        idle();
        return id;
    }

    static View widget(int id) { return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id); }

    /** Lays the view out at the given size in dp and draws it. */
    static Bitmap draw(View view, int widthDp, int heightDp) {
        float density = view.getResources().getDisplayMetrics().density;
        int w = Math.round(widthDp * density), h = Math.round(heightDp * density);
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static File png(Bitmap bitmap, String name) throws Exception {
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
