package com.renrivio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Today's steps from the phone's step counter, kept per account in "ef_steps" under "day":
 * {"date", "last" (the sensor's last reading), "steps", "hours" (steps per hour of the day)}.
 */
final class StepCounter {
    static final String PREFS = "ef_steps";
    /** A one-off read that gets no reading within this time gives up. */
    private static final long READ_TIMEOUT_MS = 4000;

    private StepCounter() {}

    static boolean isEnabled(Context c) {
        return HealthAccount.prefs(c, PREFS).getBoolean("enabled", false);
    }

    static void setEnabled(Context c, boolean enabled) {
        HealthAccount.prefs(c, PREFS).edit().putBoolean("enabled", enabled).commit();
    }

    static boolean hasPermission(Context c) {
        return Build.VERSION.SDK_INT < 29 || ContextCompat.checkSelfPermission(c,
                android.Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean isAvailable(Context c) {
        SensorManager sensors = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        return sensors != null && sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    /**
     * TYPE_STEP_COUNTER counts since boot. The first reading of a day is its base; a lower reading
     * than the last means a reboot, and counting goes on from it.
     */
    static synchronized void onReading(Context c, float total) {
        SharedPreferences prefs = HealthAccount.prefs(c, PREFS);
        JSONObject day = day(prefs);
        long reading = (long) total;
        String today = today();
        try {
            if (day == null) {
                day = fresh(today, reading);
            } else {
                long last = day.optLong("last");
                long added = reading >= last ? reading - last : reading;
                // A new date starts from the previous reading, so steps after midnight count for
                // the new day.
                if (!today.equals(day.optString("date"))) day = fresh(today, last);
                day.put("steps", day.optLong("steps") + added).put("last", reading);
                JSONArray hours = day.getJSONArray("hours");
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                hours.put(hour, hours.optLong(hour) + added);
            }
            prefs.edit().putString("day", day.toString()).commit();
        } catch (Exception ignored) {}
    }

    private static JSONObject fresh(String date, long base) throws Exception {
        JSONArray hours = new JSONArray();
        for (int h = 0; h < 24; h++) hours.put(0);
        return new JSONObject().put("date", date).put("last", base).put("steps", 0).put("hours", hours);
    }

    private static JSONObject day(SharedPreferences prefs) {
        try { return new JSONObject(prefs.getString("day", "")); }
        catch (Exception e) { return null; }
    }

    static int todaySteps(Context c) {
        JSONObject day = day(HealthAccount.prefs(c, PREFS));
        return day != null && today().equals(day.optString("date")) ? day.optInt("steps") : 0;
    }

    static JSONArray hourly(Context c) {
        JSONArray out = new JSONArray();
        JSONObject day = day(HealthAccount.prefs(c, PREFS));
        JSONArray hours = day != null && today().equals(day.optString("date"))
                ? day.optJSONArray("hours") : null;
        try {
            for (int h = 0; hours != null && h < hours.length(); h++) {
                if (hours.optLong(h) > 0) out.put(new JSONObject().put("hour", h)
                        .put("value", hours.optLong(h)).put("has_data", true));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** One reading from the sensor, stored; done always runs once, on the main thread. */
    static void readOnce(Context c, Runnable done) {
        Handler main = new Handler(Looper.getMainLooper());
        SensorManager sensors = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        if (!isEnabled(c) || !hasPermission(c) || !isAvailable(c)) {
            main.post(done);
            return;
        }
        AtomicBoolean finished = new AtomicBoolean(false);
        SensorEventListener[] listener = new SensorEventListener[1];
        Runnable finish = () -> {
            if (!finished.compareAndSet(false, true)) return;
            sensors.unregisterListener(listener[0]);
            main.post(done);
        };
        listener[0] = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent event) {
                if (finished.get()) return;
                onReading(c, event.values[0]);
                finish.run();
            }
            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };
        sensors.registerListener(listener[0], sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER),
                SensorManager.SENSOR_DELAY_NORMAL);
        main.postDelayed(finish, READ_TIMEOUT_MS);
    }
}
