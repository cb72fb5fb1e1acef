/*
 * Flattens a dashboard JSON object into the snapshot the widgets read. It stamps the snapshot with
 * the user id, the generation time and the current date in America/Mexico_City. fromDashboard
 * walks each optional source section and copies only chosen fields under new keys. It also caps
 * list lengths and trims strings through cut. Absent sections are skipped or left as empty arrays.
 * The date and timezone written here are what WidgetDay compares against to detect a new day.
 */
package com.renrivio.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WidgetData {
    static JSONObject fromDashboard(String uid, JSONObject d, long now) throws JSONException {
        JSONObject output = new JSONObject();
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        // The date is taken in this fixed zone, not the device zone, so an instant just after UTC
        // midnight can still format as the previous day.
        local.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
        output.put("user_id", uid).put("generated_at", now)
                .put("date", local.format(new Date(now))).put("timezone", "America/Mexico_City");

        JSONArray macros = new JSONArray(), meals = new JSONArray(), habits = new JSONArray(),
                exercises = new JSONArray(), counts = new JSONArray();
        JSONArray sourceMacros = d.optJSONArray("macros");
        if (sourceMacros != null) {
            // At most 4 macros are kept. cur and max are clamped to be non-negative, and missing
            // values become 0.
            for (int i = 0; i < Math.min(4, sourceMacros.length()); i++) {
                JSONObject m = sourceMacros.optJSONObject(i);
                if (m == null) continue;
                macros.put(new JSONObject().put("label", m.optString("label"))
                        .put("cur", Math.max(0, m.optDouble("cur", 0)))
                        .put("max", Math.max(0, m.optDouble("max", 0)))
                        .put("unit", m.optString("unit")));
            }
        }
        JSONArray sourceMeals = d.optJSONArray("comidas");
        if (sourceMeals != null) {
            // At most 20 meals are kept. optString returns an empty string for missing fields, so
            // cut never sees null.
            for (int i = 0; i < Math.min(20, sourceMeals.length()); i++) {
                JSONObject m = sourceMeals.optJSONObject(i);
                if (m == null) continue;
                meals.put(new JSONObject().put("name", cut(m.optString("n"), 120))
                        .put("time", cut(m.optString("hora"), 5)).put("kcal", m.optInt("k"))
                        .put("done", m.optBoolean("done")));
            }
        }
        int done = 0, total = 0;
        JSONArray routine = d.optJSONArray("rutina");
        if (routine != null) {
            for (int i = 0; i < routine.length(); i++) {
                JSONObject ex = routine.optJSONObject(i);
                if (ex == null) continue;
                JSONArray sets = ex.optJSONArray("sets");
                int exerciseDone = 0, exerciseTotal = 0;
                // Every set counts toward the total, but only objects with done true count as
                // done, so 3 sets with 2 done give [2, 3].
                if (sets != null) for (int j = 0; j < sets.length(); j++) {
                    exerciseTotal++;
                    if (sets.optJSONObject(j) != null && sets.optJSONObject(j).optBoolean("done")) exerciseDone++;
                }
                done += exerciseDone; total += exerciseTotal;
                // Names and per-exercise counts stay parallel and stop at 12, while done and total
                // keep summing over every exercise.
                if (exercises.length() < 12) {
                    exercises.put(cut(ex.optString("n"), 80));
                    counts.put(new JSONArray().put(exerciseDone).put(exerciseTotal));
                }
            }
        }
        JSONObject session = d.optJSONObject("sesionHoy"); if (session == null) session = new JSONObject();
        if (d.optJSONObject("wellbeing") != null) output.put("wellbeing", d.optJSONObject("wellbeing"));
        output.put("macros", macros).put("meals", meals).put("workout", new JSONObject()
                .put("name", cut(session.optString("name", "Entrenamiento"), 120))
                .put("is_rest_day", session.optBoolean("is_rest_day"))
                .put("is_workout", session.optBoolean("is_workout")).put("done", done).put("total", total)
                .put("exercises", exercises).put("exercise_sets", counts));

        // waterToday is preferred, and hidratacion is read only when it is absent.
        JSONObject hydration = d.optJSONObject("waterToday"); if (hydration == null) hydration = d.optJSONObject("hidratacion");
        if (hydration != null) output.put("water", new JSONObject()
                .put("cur", hydration.optInt("total_ml")).put("max", hydration.optInt("target_ml")));
        JSONObject activity = d.optJSONObject("pasos");
        if (activity != null) output.put("steps", new JSONObject()
                .put("cur", activity.optInt("hoy")).put("max", activity.optInt("meta")));
        JSONObject sleep = d.optJSONObject("sueno");
        if (sleep != null) output.put("sleep", new JSONObject()
                .put("hours", sleep.opt("last_hours")).put("date", sleep.opt("last_date"))
                .put("max", sleep.optDouble("target", 0)).put("has_data", sleep.optBoolean("has_data")));
        JSONObject habitData = d.optJSONObject("habitsPanel"), today = habitData == null ? null : habitData.optJSONObject("today");
        // When today exists, habits come from its tocan array, even if that array is missing.
        // habitos is read only when today is absent.
        JSONArray sourceHabits = today == null ? d.optJSONArray("habitos") : today.optJSONArray("tocan");
        if (sourceHabits != null) {
            // At most 40 habits are kept, and the name falls back from label to n.
            for (int i = 0; i < Math.min(40, sourceHabits.length()); i++) {
                JSONObject h = sourceHabits.optJSONObject(i);
                if (h == null) continue;
                habits.put(new JSONObject().put("id", h.optLong("id"))
                        .put("name", cut(h.optString("label", h.optString("n")), 120))
                        .put("done", h.optBoolean("done")));
            }
        }
        return output.put("habits", habits);
    }

    /**
     * Keeps at most n leading characters and returns shorter strings whole.
     */
    private static String cut(String s, int n) { return s.substring(0, Math.min(n, s.length())); }
}
