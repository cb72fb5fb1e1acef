/*
 * Decides which calendar day a widget snapshot belongs to and adapts it for display. sameDay and
 * display format the current instant as yyyy-MM-dd in the snapshot's own timezone and compare it
 * with the stored date. display then returns the snapshot untouched, a copy with stale sleep
 * cleared, or a zeroed copy flagged _day_reset, which WidgetDaily treats as closed. nextMidnight
 * gives the instant of the next local rollover.
 */
package com.renrivio.app;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WidgetDay {
    static boolean sameDay(JSONObject data, long time) {
        // A missing snapshot never counts as today.
        if (data == null) return false;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone(data.optString("timezone", "America/Mexico_City")));
        return format.format(new Date(time)).equals(data.optString("date"));
    }

    static JSONObject display(JSONObject raw, int type, long now) {
        // Types 7 to 10 are returned as-is and never reset.
        if (raw == null || type == 7 || type == 8
                || type == 9 || type == 10) return raw;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone(raw.optString("timezone", "America/Mexico_City")));
        String day = format.format(new Date(now));
        if (day.equals(raw.optString("date"))) {
            JSONObject sleep = raw.optJSONObject("sleep");
            // On the same day, types 4 and 5 hide sleep recorded for another date rather than show
            // it as today's.
            if ((type == 4 || type == 5)
                    && sleep != null && sleep.optBoolean("has_data")
                    && !day.equals(sleep.optString("date"))) {
                try {
                    // Copying through toString leaves the caller's object unchanged. On a JSON
                    // error the original is returned instead.
                    JSONObject next = new JSONObject(raw.toString());
                    next.getJSONObject("sleep").put("hours", JSONObject.NULL).put("has_data", false)
                            .put("phases", new JSONArray()).put("series", new JSONArray()).put("quality", JSONObject.NULL);
                    return next;
                } catch (JSONException ignored) { }
            }
            return raw;
        }
        try {
            JSONObject next = new JSONObject(raw.toString());
            // The new-day copy takes today's date, so sameDay succeeds on it, and its counters
            // restart from zero.
            next.put("date", day).put("_day_reset", true).put("pending_actions", 0);
            JSONArray macros = next.optJSONArray("macros");
            for (int i = 0; macros != null && i < macros.length(); i++) {
                JSONObject macro = macros.optJSONObject(i);
                // remaining is reset to the full max, so a max of 2000 gives remaining 2000 and
                // pct 0.
                if (macro != null) macro.put("cur", 0).put("remaining", macro.optDouble("max"))
                        .put("excess", 0).put("pct", 0);
            }
            for (String key : new String[]{"water", "steps"}) {
                // water and steps are created when absent, so the reset copy always has both.
                JSONObject value = next.optJSONObject(key); if (value == null) value = new JSONObject();
                value.put("cur", 0).put("distance_km", 0).put("active_kcal", 0)
                        .put("hourly", new JSONArray()).put("series", new JSONArray());
                next.put(key, value);
            }
            JSONObject nextSleep = next.optJSONObject("sleep");
            if (nextSleep == null) nextSleep = new JSONObject();
            nextSleep.put("hours", JSONObject.NULL).put("has_data", false)
                    .put("phases", new JSONArray()).put("series", new JSONArray());
            next.put("sleep", nextSleep);
            next.put("wellbeing", JSONObject.NULL);
            next.put("meals", new JSONArray()).put("habits", new JSONArray()).put("workout", new JSONObject());
            return next;
        } catch (JSONException ignored) {
            return raw;
        }
    }

    static long nextMidnight(JSONObject snapshot, long now) {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone(snapshot == null ? "America/Mexico_City"
                : snapshot.optString("timezone", "America/Mexico_City")));
        // Adding a day and then zeroing the time gives the next local midnight, so 23:30 yields
        // 00:00 half an hour later. A null snapshot uses the default zone.
        day.setTimeInMillis(now); day.add(Calendar.DAY_OF_YEAR, 1);
        day.set(Calendar.HOUR_OF_DAY, 0); day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    static void rollover(Context c) {
        PhoneSurfaces.refresh(c);
        WidgetRefreshService.schedule(c, true);
        HealthAlarms.scheduleWidgetDay(c);
    }
}
