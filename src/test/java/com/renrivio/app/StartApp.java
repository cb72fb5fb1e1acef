/*
 * Runs the whole app once inside Robolectric against a local PortalStub and prints what it loaded,
 * ran and wrote, with no assertions. The steps follow the order of a real start: point the app at
 * the stub's base URL, launch MainActivity, finish the first page load, set the session cookie and
 * bind the account, load the start URL, and report the page info the shell page would send. It
 * then adds one widget per provider, runs every pending job, and draws the decor view and each
 * widget to PNG. The stub is stopped in finally so that a failing step does not leave it running.
 */
package com.renrivio.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import portal.PortalStub;

/**
 * The start (README): plays the phone around the app. Starts the portal stand-in, points the app
 * at it, launches MainActivity from the launcher, signs in as the login page would, delivers the
 * WebView's page callbacks, runs the scheduled jobs, adds one widget of each kind and writes PNGs of
 * the window and the widgets to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Test
    public void run() throws Exception {
        PortalStub portal = new PortalStub(0).start();
        try {
            Phone.online(true);
            shadowOf(Phone.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            AppConfig.baseUrl(Phone.app());
            // From here on every URL the app builds starts from the stub's base URL.
            AppConfig.setBaseUrl(Phone.app(), portal.baseUrl());
            MainActivity activity = Phone.launch(Phone.launcher()).get();
            System.out.println("Loaded " + Phone.loaded(activity));
            // Each load is finished with Phone.load before the next step, so the page callbacks
            // arrive in the order a WebView would send them.
            Phone.load(activity, Phone.loaded(activity));
            // The login page's work: the session cookie, then the account binding.
            CookieManager.getInstance().setCookie(portal.baseUrl(), portal.cookie);
            Phone.bridge(activity).bindAccount(portal.userId);
            Phone.web(activity).loadUrl(AppConfig.startUrl(activity));
            System.out.println("Loaded " + Phone.loaded(activity));
            Phone.load(activity, Phone.loaded(activity));
            // The message a loaded shell page reports through the bridge: Dashboard.php with the
            // coach flag on.
            Phone.bridge(activity).pageInfo("{\"shell\":true,\"page\":\"Dashboard.php\",\"coach\":true}");
            // Holds one widget id per entry of PROVIDERS, in the same index order, so KINDS[i]
            // names the PNG of widgets[i] further down.
            int[] widgets = new int[PhoneSurfaces.PROVIDERS.length];
            for (int i = 0; i < widgets.length; i++) {
                // Each PROVIDERS entry is cast to a FitnessWidget subclass, the type addWidget
                // takes.
                @SuppressWarnings("unchecked")
                Class<? extends FitnessWidget> provider =
                        (Class<? extends FitnessWidget>) PhoneSurfaces.PROVIDERS[i];
                widgets[i] = Phone.addWidget(provider, 250, 170);
            }
            // Every job scheduled so far runs once, with its service class resolved by name from
            // the JobInfo, so background work such as widget refreshes finishes before anything is
            // drawn.
            for (JobInfo job : Phone.app().getSystemService(JobScheduler.class).getAllPendingJobs()) {
                @SuppressWarnings("unchecked")
                Class<? extends JobService> service = (Class<? extends JobService>)
                        Class.forName(job.getService().getClassName());
                Phone.runJob(service, job.getId());
                System.out.println("Ran job " + job.getId() + " " + service.getSimpleName());
            }
            // Idling lets work posted by the jobs and the widgets run before the drawings are
            // taken.
            Phone.idle();
            android.view.View window = activity.getWindow().getDecorView();
            // 411 x 891 matches the w411dp-h891dp qualifiers in @Config.
            System.out.println("Wrote " + Phone.png(Phone.draw(window, 411, 891), "main"));
            for (int i = 0; i < widgets.length; i++) {
                System.out.println("Wrote " + Phone.png(Phone.draw(Phone.widget(widgets[i]), 250, 170),
                        "widget_" + PhoneSurfaces.KINDS[i]));
            }
        } finally {
            portal.stop();
        }
    }
}
