/*
 * Drives every home-screen widget from one JSON snapshot. The lifecycle callbacks and custom
 * broadcasts store per-widget page and route choices in shared preferences, then call updateAll.
 * updateAll renders a RemoteViews for each widget id and each offered size. render sends types
 * 7–11 to other renderers. For the remaining types it builds a headline, subtitle, status and rows
 * from the snapshot, replacing some values with local step and sleep records. It then either hands
 * these to a daily or compact face, or lays out the full layout by spending a height budget on
 * optional lines. Row taps, pager badges and footer buttons receive PendingIntents that lead back
 * into onReceive or other receivers.
 */
package com.renrivio.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen widget family for meals, macros, workout, steps, water, sleep, habits, routes,
 * conquest, consistency and wellbeing.
 */
public class FitnessWidget extends AppWidgetProvider {

    /**
     * Spanish (Mexico) locale used in this class for digit grouping, one-decimal formatting, short
     * month names and the HH:mm sleep start time.
     */
    private static final Locale ES = new Locale("es", "MX");
    /**
     * Gap in dp between list rows; row() receives no gap, and render splits it into top and bottom
     * padding on each row's row_space.
     */
    static final int ROW_GAP_DP = 6;

    /** Broadcast action that shows the next page of rows. */
    static final String PAGE = "com.renrivio.app.WIDGET_PAGE";
    /**
     * Action set on the refresh intent that render attaches to the sync label, brand and stamp;
     * onReceive answers it by posting a status line and scheduling both the offline sync and the
     * widget refresh.
     */
    private static final String REFRESH = "com.renrivio.app.WIDGET_REFRESH";
    /** Extra inset added to the widget padding. */
    private static final int SURFACE_INSET = 4;
    /**
     * Width/height pairs in dp. On API 31+ they are rendered when the launcher offers no size
     * list, or more than 16 sizes, and each pair becomes one entry of the size-mapped RemoteViews.
     */
    static final int[][] FALLBACK_SIZES = {{110, 110}, {250, 110}, {170, 170}, {340, 170}};

    /**
     * super runs first so standard widget broadcasts still reach onUpdate, onDeleted and the rest.
     * The three custom actions are checked with separate ifs, not else-if. The route and page
     * actions change nothing unless the "owner" extra equals the current account owner, so an
     * intent built under another account is ignored.
     */
    @Override public void onReceive(Context c, Intent i) {
        super.onReceive(c, i);
        if (REFRESH.equals(i.getAction())) {
            // The status wording is chosen from connectivity at the moment of the tap, not from
            // the last render.
            PhoneSurfaces.error(c, HealthAccount.owner(c),
                    NetworkStatus.connected(c) ? "Actualización solicitada"
                            : "Sin conexión · datos guardados");
            OfflineSyncService.schedule(c);
            // Uses the same true flag as onUpdate; onDisabled calls the same scheduler with false.
            WidgetRefreshService.schedule(c, true);
        }
        if ("com.renrivio.app.WIDGET_ROUTE".equals(i.getAction())
                && HealthAccount.owner(c).equals(i.getStringExtra("owner"))) {
            // Stored under route_pick_<widget>, and negative picks are clamped to 0. A missing
            // widget extra writes to route_pick_-1.
            PhoneSurfaces.prefs(c).edit()
                    .putInt("route_pick_" + i.getIntExtra("widget", -1),
                            Math.max(0, i.getIntExtra("pick", 0))).apply();
            // Re-renders every widget of every provider, not only the one that was tapped.
            updateAll(c);
        }
        if (PAGE.equals(i.getAction())
                && HealthAccount.owner(c).equals(i.getStringExtra("owner"))) {
            int widget = i.getIntExtra("widget", -1);
            // The stored page is not checked against the page count here. render takes it modulo
            // the current page count, so with 2 pages a stored 3 shows page 1.
            PhoneSurfaces.prefs(c).edit().putInt("page_" + widget,
                    Math.max(0, i.getIntExtra("page", 0))).apply();
            updateAll(c);
        }
    }

    /**
     * The ids argument is ignored and all providers are refreshed from one snapshot.
     */
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        updateAll(c);
        WidgetRefreshService.schedule(c, true);
        HealthAlarms.scheduleWidgetDay(c);
    }

    /**
     * Resizing changes the size bounds read in update, so every widget is re-rendered to fit its
     * new size.
     */
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m,
                                                   int id, android.os.Bundle o) {
        updateAll(c);
    }

    @Override public void onDisabled(Context c) {
        // Called when the last instance of a provider is removed; it passes false where onUpdate
        // passes true.
        WidgetRefreshService.schedule(c, false);
    }

    @Override public void onDeleted(Context c, int[] ids) {
        // Drop the per-widget page and route selections.
        android.content.SharedPreferences.Editor e = PhoneSurfaces.prefs(c).edit();
        // Both keys are removed for each deleted id, and a single apply writes the edit
        // afterwards.
        for (int id : ids) e.remove("page_" + id).remove("route_pick_" + id);
        e.apply();
    }

    /**
     * Full refresh over all providers; updateSteps limits the same loop to the steps provider.
     */
    static void updateAll(Context c) { update(c, false); }

    /** Updates only the step widgets. */
    static void updateSteps(Context c) { update(c, true); }

    /**
     * The snapshot is read once, so every widget in this pass shows the same data. Each widget is
     * rendered for several sizes, and a failed update falls back to one layout.
     */
    private static void update(Context c, boolean stepsOnly) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        JSONObject snapshot = PhoneSurfaces.snapshot(c);
        // stepsOnly narrows the loop to provider index 3 only (3 ≤ type < 4).
        int first = stepsOnly ? 3 : 0;
        int providerCount = stepsOnly ? 4 : PhoneSurfaces.PROVIDERS.length;
        for (int type = first; type < providerCount; type++) {
            ComponentName provider = new ComponentName(c, PhoneSurfaces.PROVIDERS[type]);
            int[] ids = m.getAppWidgetIds(provider);
            for (int id : ids) {
                android.os.Bundle options = m.getAppWidgetOptions(id);
                // Size options are in dp. When the launcher supplies none, all four default to
                // 180, which the pre-31 branch then renders as a 180×180 layout.
                int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
                int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 180);
                int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
                int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180);

                RemoteViews views;
                // API 31+ accepts a size→layout map, so the launcher can switch layouts on resize
                // without another update.
                if (android.os.Build.VERSION.SDK_INT >= 31) {
                    Map<SizeF, RemoteViews> sizes = new LinkedHashMap<>();
                    ArrayList<SizeF> offered = options.getParcelableArrayList(
                            AppWidgetManager.OPTION_APPWIDGET_SIZES);
                    // An offered list with more than 16 sizes uses the four fixed fallback sizes
                    // instead, which bounds how many layouts are rendered per widget.
                    if (offered != null && !offered.isEmpty() && offered.size() <= 16) {
                        for (SizeF size : offered) {
                            // SizeF values are floats in dp and are rounded to whole dp before
                            // layout.
                            sizes.put(size, render(c, snapshot, type, id,
                                    Math.round(size.getWidth()),
                                    Math.round(size.getHeight())));
                        }
                    } else {
                        for (int[] size : FALLBACK_SIZES) {
                            sizes.put(new SizeF(size[0], size[1]),
                                    render(c, snapshot, type, id, size[0], size[1]));
                        }
                    }
                    // LinkedHashMap keeps the sizes in the order they were rendered.
                    views = new RemoteViews(sizes);
                } else {
                    // Before API 31, portrait pairs the narrow width with the tall height and
                    // landscape pairs the wide width with the short height. The constructor takes
                    // landscape first.
                    RemoteViews portrait = render(c, snapshot, type, id, minWidth, maxHeight);
                    RemoteViews landscape = render(c, snapshot, type, id, maxWidth, minHeight);
                    views = new RemoteViews(landscape, portrait);
                }
                // A RuntimeException from the update is treated as an oversized multi-size
                // payload, and the catch retries with a single layout.
                try {
                    m.updateAppWidget(id, views);
                } catch (RuntimeException oversizedLayout) {
                    android.util.Log.w("EFWidget", "update too large, single size",
                            oversizedLayout);
                    try {
                        // The single layout uses a width of at least 110 and a height clamped to
                        // 50..560. For example, minWidth 80 and maxHeight 700 render at 110×560.
                        m.updateAppWidget(id, render(c, snapshot, type, id,
                                Math.max(minWidth, 110), Math.max(Math.min(maxHeight, 560), 50)));
                    } catch (RuntimeException finalFallback) {
                        // Keep updating the remaining widgets.
                    }
                }
            }
        }
    }

    /**
     * Rounds to a whole number before formatting with es-MX grouping, so 12345.6 is formatted as
     * 12346 with a group separator.
     */
    private static String num(double v) {
        return NumberFormat.getIntegerInstance(ES).format(Math.round(v));
    }

    /** Shrinks the unit words of a value that starts with a digit. */
    static CharSequence metricText(String value) {
        // The span and matcher are built before the guard, but the guard returns the text
        // unstyled.
        SpannableString output = new SpannableString(value);
        Pattern alphabetic = Pattern.compile("\\p{L}+");
        Matcher match = alphabetic.matcher(value);
        // Only values starting with a digit are styled. Each run of letters gets 0.58 relative
        // size, so in "8 h 05 min" both "h" and "min" shrink, while "Sin datos" stays unchanged.
        if (value.isEmpty() || !Character.isDigit(value.charAt(0))) return output;
        while (match.find()) {
            output.setSpan(new RelativeSizeSpan(0.58f), match.start(), match.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return output;
    }

    private static String plain(double v) {
        // Values within 0.05 of an integer print as that integer, and the rest print with one
        // es-MX decimal. For example, 7.96 gives "8" and 7.5 gives 7.5 with the locale's decimal
        // mark.
        if (Math.abs(v - Math.round(v)) < .05) return String.valueOf(Math.round(v));
        return String.format(ES, "%.1f", v);
    }

    private static String hm(double h) {
        // Hours are converted to rounded minutes first, then split, with the minutes zero-padded.
        // For example, 7.75 h gives 465 min and "7 h 45 min", and 6.05 h gives 363 min and "6 h 03
        // min".
        int m = (int) Math.round(h * 60);
        return (m / 60) + " h " + (m % 60 < 10 ? "0" : "") + (m % 60) + " min";
    }

    /**
     * Parses yyyy-MM-dd in the root locale and reformats it as "d MMM" with es-MX month names.
     * Input that fails to parse, or parses to null, is returned as given.
     */
    private static String shortDate(String iso) {
        try {
            java.util.Date d = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).parse(iso);
            return d == null ? iso : new java.text.SimpleDateFormat("d MMM", ES).format(d);
        } catch (Exception e) {
            return iso;
        }
    }

    static RemoteViews render(Context c, JSONObject raw, int type, int height) {
        // Overload without a widget id: it passes -1 as the id, so paging reads page_-1. It picks
        // width 180 for heights under 200, otherwise 300.
        return render(c, raw, type, -1, height < 200 ? 180 : 300, height);
    }

    private static boolean isChart(int t) {
        // Types drawn as a bitmap chart instead of a row list. They skip the meter, need 52% of
        // the height for the body, and do not fall back to emptyText when they have no rows.
        return t == 1 || t == 3 || t == 4 || t == 5 || t == 9;
    }

    /**
     * Types 2, 7 and 8 get shorter labels below 230 dp. Type 1 always reads "Macros", and every
     * other type uses its entry in PhoneSurfaces.LABELS.
     */
    static String label(int type, int width) {
        if (type == 1) return "Macros";
        if (width < 230 && type == 2) return "Rutina";
        if (width < 230 && type == 7) return "Rutas";
        if (width < 230 && type == 8) return "Conquista";
        return PhoneSurfaces.LABELS[type];
    }

    /** First meal with a server id that is not marked done. */
    private static JSONObject nextPendingMeal(JSONObject data) {
        JSONArray meals = data == null ? null : data.optJSONArray("meals");
        for (int index = 0; meals != null && index < meals.length(); index++) {
            JSONObject meal = meals.optJSONObject(index);
            // optLong returns 0 when "id" is absent, so meals without a positive server id are
            // never offered, even when not done.
            if (meal != null && meal.optLong("id") > 0 && !meal.optBoolean("done")) return meal;
        }
        return null;
    }

    static RemoteViews render(Context appContext, JSONObject rawData, int widgetType, int appWidgetId,
                              int width, int height) {
        // Types 9 and 10, 11, and 7–8 are handed entirely to other renderers and skip everything
        // below.
        if (widgetType == 9)
            return WidgetMonth.render(appContext, rawData, width, height);
        if (widgetType == 10)
            return WidgetMonth.render(appContext, rawData, width, height);
        if (widgetType == 11)
            return WidgetWellbeing.render(appContext, rawData, appWidgetId, width, height);
        if (widgetType == 7 || widgetType == 8)
            return WidgetRoutes.render(appContext, rawData, appWidgetId, width, height);
        // The snapshot is first adjusted for this type and the current time. WidgetActions.overlay
        // then produces the data used from here on, which may be null; every later use checks for
        // that.
        JSONObject snapshot = WidgetDay.display(rawData, widgetType, System.currentTimeMillis());
        // Font and theme are pushed into WidgetCharts before any meter or chart bitmap is drawn in
        // this render.
        WidgetCharts.font(appContext);
        RemoteViews views = new RemoteViews(appContext.getPackageName(), R.layout.fitness_widget);
        // The page control starts hidden and is made visible only when the row list needs more
        // than one page.
        views.setViewVisibility(R.id.widget_page, android.view.View.GONE);
        JSONObject data = WidgetActions.overlay(appContext, snapshot);
        // Signed-in means the stored owner string is non-empty.
        boolean signedIn = !HealthAccount.owner(appContext).isEmpty();
        boolean today = PhoneSurfaces.today(data);
        // verySmall depends on width alone (<120 dp). compact also covers short widgets (<96 dp)
        // and shrinks the spacing and title height.
        boolean verySmall = width < 120;
        boolean compact = verySmall || height < 96;
        WidgetTheme theme = WidgetTheme.get(appContext);
        WidgetCharts.theme(theme);
        int accent = theme.tint(widgetType);
        views.setInt(R.id.widget_root, "setBackgroundResource", theme.background);
        // Secondary text in these six views uses the theme's dim colour.
        for (int id : new int[]{R.id.widget_subtitle, R.id.widget_detail, R.id.widget_stamp,
                R.id.widget_sync, R.id.widget_badge, R.id.widget_page})
            views.setTextColor(id, theme.dim);
        // Primary buttons take the theme button background with on-accent text.
        for (int id : new int[]{R.id.widget_open, R.id.widget_quick, R.id.widget_float}) {
            views.setInt(id, "setBackgroundResource", theme.button);
            views.setTextColor(id, theme.onAccent);
        }
        // Chips and secondary actions switch drawable with the light theme.
        for (int id : new int[]{R.id.widget_action2, R.id.widget_action3, R.id.widget_badge,
                R.id.widget_page}) {
            views.setInt(id, "setBackgroundResource",
                    theme.light ? R.drawable.widget_chip_light : R.drawable.bg_widget_action);
            views.setTextColor(id, theme.ink);
        }
        // Subtitle and stamp rows grow with the font scale, capped at 1.8.
        float scale = appContext.getResources().getConfiguration().fontScale;
        // With font scale 1.3 the subtitle is 23 dp and the stamp 21 dp. At scale 2.0 the cap
        // gives 32 and 29.
        int subtitleHeight = Math.round(18f * Math.min(1.8f, scale));
        int stampHeight = Math.round(16f * Math.min(1.8f, scale));
        String status = PhoneSurfaces.status(appContext);
        String pending = WidgetActions.status(appContext);
        if (!pending.isEmpty()) status = pending;
        else if (!NetworkStatus.connected(appContext) && signedIn) {
            status = "Sin conexión · copia guardada";
        }
        if (data != null && data.optBoolean("_day_reset"))
            status = "Nuevo día · esperando sincronización";

        // metricProgress is {value, target}; it stays {0, 0} when there is no data.
        double[] metricProgress = data == null
                ? new double[]{0, 0} : progress(data, widgetType);
        List<Row> rowList = data == null ? new ArrayList<Row>() : rows(data, widgetType);
        // Chart input; may become an enriched copy of data below.
        JSONObject chartData = data;
        String headlineValue = data == null ? "Sin datos" : headline(data, widgetType);
        String subtitleValue = today ? "Hoy" : "Resumen anterior";
        if (widgetType == 9 && data != null)
            subtitleValue = "Mapa mensual · entrenamientos";
        // Macros show the kcal left or exceeded, taken from the totals entry.
        if (widgetType == 1 && data != null) subtitleValue = remaining(metricProgress[0],
                metricProgress[1], "kcal");
        if ((widgetType == 0 || widgetType == 6)
                && data != null && today && metricProgress[1] > 0) {
            // The pending count is target minus done, floored at 0. For example, 5 meals with 3
            // done give "2 pendientes", and 1 left gives "1 pendiente".
            int pendingCount = (int) Math.round(Math.max(0,
                    metricProgress[1] - metricProgress[0]));
            subtitleValue = pendingCount == 0
                    ? (widgetType == 0 ? "Todas marcadas hoy" : "Todo hecho hoy")
                    : pendingCount + (pendingCount == 1 ? " pendiente" : " pendientes");
        }
        if (widgetType == 2 && data != null && today) {
            JSONObject workout = data.optJSONObject("workout");
            String workoutName = workout == null ? "" : workout.optString("name", "").trim();
            // The routine name becomes the subtitle only on a workout day with a non-blank name;
            // the duplicate header row is removed later.
            if (!workoutName.isEmpty() && workout.optBoolean("is_workout")) subtitleValue = workoutName;
        }
        // The local pedometer count may be ahead of the server snapshot; show the larger one.
        if (widgetType == 3 && signedIn) {
            try {
                // The copy is made through a toString round-trip, so data keeps the server values
                // while chartData carries the merged ones. With no data an empty object is used.
                chartData = data == null ? new JSONObject()
                        : new JSONObject(data.toString());
                JSONObject steps = chartData.optJSONObject("steps");
                if (steps == null) steps = new JSONObject();
                int localSteps = StepCounter.todaySteps(appContext);
                // The server count only counts when the snapshot is for today. Otherwise the local
                // count alone is shown.
                int serverSteps = today ? steps.optInt("cur") : 0;
                int value = Math.max(localSteps, serverSteps);
                steps.put("cur", value);
                chartData.put("steps", steps);
                // Progress switches to the merged count against the server goal, so the meter and
                // subtitle agree with the headline.
                metricProgress = new double[]{value, steps.optDouble("max", 0)};
                // Distance and active kcal are recomputed from the merged count when the per-step
                // factors are positive. For example, 8000 steps at 0.7 m stride give 5.6 km.
                if (steps.optDouble("stride_m") > 0)
                    steps.put("distance_km", value * steps.optDouble("stride_m") / 1000.0);
                if (steps.optDouble("kcal_per_step") > 0)
                    steps.put("active_kcal", Math.round(value * steps.optDouble("kcal_per_step")));
                JSONArray hourly = StepCounter.hourly(appContext);
                // Local hourly buckets replace the server ones only for today, and are flagged as
                // partial.
                if (hourly.length() > 0 && today) steps.put("hourly", hourly)
                        .put("hourly_partial", true);
                JSONArray series = steps.optJSONArray("series");
                // Only the series entry dated today by StepCounter is rewritten with the merged
                // value.
                if (series != null) for (int index = 0; index < series.length(); index++) {
                    JSONObject day = series.optJSONObject(index);
                    if (day != null && day.optString("date").equals(StepCounter.today()))
                        day.put("value", value).put("has_data", true);
                }
                headlineValue = num(value) + (verySmall ? "" : " pasos");
                subtitleValue = remaining(value, steps.optDouble("max", 0), "pasos");
                if (!StepCounter.isEnabled(appContext))
                    subtitleValue = "Sensor desactivado · " + subtitleValue;
            } catch (org.json.JSONException ignored) {}
        }
        if (widgetType == 4) {
            // Runs even without data, so progress {0, 0} produces "Meta sin definir".
            subtitleValue = remaining(metricProgress[0], metricProgress[1], "ml");
        }
        // The water chart gets the current half hour and the wake/bed window on a copy.
        if (widgetType == 4 && data != null && today) {
            try {
                chartData = new JSONObject(data.toString());
                JSONObject water = chartData.optJSONObject("water");
                if (water != null) {
                    Calendar now = Calendar.getInstance(TimeZone.getTimeZone(
                            data.optString("timezone", "America/Mexico_City")));
                    // Minutes since midnight, rounded down to the half hour. For example, 14:47
                    // gives 887, which becomes 870.
                    water.put("now_min", (now.get(Calendar.HOUR_OF_DAY) * 60
                            + now.get(Calendar.MINUTE)) / 30 * 30);
                    JSONObject schedule = SleepTracker.schedule(appContext);
                    int[] wake = schedule == null ? null : SleepTracker.hm(
                            schedule.optString("wake_time", ""));
                    int[] bed = schedule == null ? null : SleepTracker.hm(
                            schedule.optString("bedtime", ""));
                    // The wake and bed minutes are set only when both times parse; otherwise the
                    // chart gets neither.
                    if (wake != null && bed != null) water.put("wake_min", wake[0] * 60 + wake[1])
                            .put("bed_min", bed[0] * 60 + bed[1]);
                }
            } catch (org.json.JSONException ignored) {
                // On failure the chart falls back to the unmodified data.
                chartData = data;
            }
        }
        if (widgetType == 5 && signedIn) {
            JSONObject sleep = data == null ? null : data.optJSONObject("sleep");
            // The subtitle names the server night's date, and is replaced below by local records.
            subtitleValue = sleep != null && sleep.optBoolean("has_data")
                    ? "Última noche · " + shortDate(sleep.optString("date"))
                    : "Sin noche registrada";
            // A finished night that has not been synced yet is shown from the local record.
            JSONArray sessions = SleepTracker.pending(appContext);
            // Only the newest pending session is considered. On an empty array, optJSONObject(-1)
            // returns null, so nothing is replaced.
            JSONObject session = sessions.optJSONObject(sessions.length() - 1);
            if (session != null && WidgetDay.sameDay(data, session.optLong("end_ms"))) {
                // The duration is floored at 0. For example, 23:00 to 06:30 gives 7.5 h, shown as
                // "7 h 30 min".
                double hours = Math.max(0, (session.optLong("end_ms")
                        - session.optLong("start_ms")) / 3600000.0);
                headlineValue = hm(hours);
                subtitleValue = "Noche pendiente de sincronizar";
                try {
                    chartData = data == null ? new JSONObject()
                            : new JSONObject(data.toString());
                    JSONObject displayedSleep = chartData.optJSONObject("sleep");
                    if (displayedSleep == null) displayedSleep = new JSONObject();
                    // The copy's phases are emptied and quality set to null, so the chart shows
                    // only the local duration.
                    displayedSleep.put("hours", hours).put("has_data", true)
                            .put("phases", new JSONArray()).put("quality", JSONObject.NULL);
                    chartData.put("sleep", displayedSleep);
                } catch (org.json.JSONException ignored) {}
            }
            // An open record overrides both the server night and a pending one.
            if (SleepTracker.openStart(appContext) > 0) {
                headlineValue = verySmall ? "En curso" : "Descanso en curso";
                subtitleValue = "Desde " + new java.text.SimpleDateFormat("HH:mm", ES)
                        .format(new java.util.Date(SleepTracker.openStart(appContext)));
            }
        }
        // Very small widgets get short numeric headlines. Steps keep their merged headline, and
        // sleep keeps a local-record headline when one exists.
        if (verySmall && data != null && widgetType != 3) {
            if (widgetType == 0 || widgetType == 6)
                headlineValue = Math.round(metricProgress[0]) + "/" + Math.round(metricProgress[1]);
            if (widgetType == 1) headlineValue = num(metricProgress[0]);
            if (widgetType == 4) headlineValue = num(metricProgress[0]);
            if (widgetType == 5 && SleepTracker.openStart(appContext) == 0
                    && SleepTracker.pending(appContext).length() == 0)
                headlineValue = plain(metricProgress[0]) + " h";
        }

        String emptyMessage = null;
        // Empty-state precedence: signed out first, then no data (except steps, which can still
        // show the local count), then type-specific missing data, and finally, for non-chart types
        // without rows, the generic empty text.
        if (!signedIn) {
            headlineValue = "Entra";
            emptyMessage = "Inicia sesión en la app";
        } else if (data == null && widgetType != 3) {
            emptyMessage = "Abre la app para cargar tus datos";
        } else if (data != null) emptyMessage = missing(appContext, data, widgetType);
        if (emptyMessage == null && !isChart(widgetType) && rowList.isEmpty())
            emptyMessage = emptyText(widgetType, today);
        // A stale snapshot is relabelled with its date and prefixes the status. Steps, sleep and
        // type 9 keep their own headline.
        if (!today && data != null && widgetType != 3
                && widgetType != 5 && widgetType != 9) {
            // An older snapshot is labelled with its own date.
            headlineValue = "Anterior";
            subtitleValue = "Datos del " + shortDate(data.optString("date"));
            status = "Sin datos de hoy · " + status;
        }
        int commandCount = 0;
        JSONObject nextMeal = null;
        // Footer commands appear only for today's signed-in data with no day reset and no empty
        // message.
        if (signedIn && today && data != null && !data.optBoolean("_day_reset")
                && emptyMessage == null) {
            if (widgetType == 4)
                commandCount = width >= 260 ? 3 : width >= 150 ? 2 : 1;
            if (widgetType == 1) {
                nextMeal = nextPendingMeal(data);
                // Macros get one button only when a pending meal with a server id exists.
                if (nextMeal != null) commandCount = 1;
            }
        }
        boolean sleepOpen = false;
        if (widgetType == 5 && signedIn) {
            sleepOpen = SleepTracker.openStart(appContext) > 0;
            // The sleep action is offered at night or while a record is open.
            int hourNow = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
            // The sleep button skips the gating above. It shows while a record is open, or from
            // 18:00 to 03:59 in the device's default time zone.
            if (sleepOpen || hourNow >= 18 || hourNow < 4) commandCount = 1;
        }
        // When a daily face supports the size, or the size is not the compact FULL class, every
        // computed value goes to that face and the full layout below is skipped.
        if (WidgetDaily.supports(widgetType, width, height)
                || WidgetCompact.sizeClass(width, height) != WidgetCompact.FULL) {
            WidgetCompact.Face face = new WidgetCompact.Face();
            face.type = widgetType;
            face.widgetId = appWidgetId;
            face.width = width;
            face.height = height;
            face.tint = accent;
            face.theme = theme;
            face.font = scale;
            face.title = headlineValue;
            face.subtitle = subtitleValue;
            face.status = status;
            face.empty = emptyMessage;
            face.metric = metricProgress;
            face.list = rowList;
            face.data = data;
            face.chartData = chartData;
            face.current = today;
            face.signedIn = signedIn;
            face.sleepOpen = sleepOpen;
            face.sleepOffer = widgetType == 5 && commandCount > 0;
            // The next meal is looked up again here for meals and macros, even where commandCount
            // stayed 0.
            face.nextMeal = (widgetType == 0 || widgetType == 1) && today
                    ? nextPendingMeal(data) : null;
            return WidgetDaily.supports(widgetType, width, height)
                    ? WidgetDaily.render(appContext, face)
                    : WidgetCompact.render(appContext, face);
        }
        // Spacing is 8 dp for compact widgets or when either side is under 140 dp, 14 dp from 250
        // dp wide, and 12 dp otherwise. Padding adds the 4 dp inset.
        int spacing = compact || height < 140 || width < 140 ? 8 : width >= 250 ? 14 : 12;
        int padding = spacing + SURFACE_INSET;
        int headerHeight = 20;
        // The footer's minimum height is 30 dp on short widgets, 44 at large font scale, 36
        // otherwise, and 0 without commands.
        int actionMinimum = commandCount == 0 ? 0 : height < 150 ? 30 : scale > 1.3f ? 44 : 36;
        // If fewer than 26 dp would remain after padding, header and footer, the footer is dropped
        // for one inline quick button. For example, height 90 gives padding 12, and 90-24-20-30=16
        // switches to the quick button, while height 110 leaves 36 and keeps the footer.
        boolean compactActionRow = actionMinimum > 0
                && height - padding * 2 - headerHeight - actionMinimum < 26;
        if (compactActionRow) {
            actionMinimum = 0; commandCount = 1;
        }
        // The title height scales with font up to 1.5×, is at least 22 beside a quick button, and
        // is clamped to 14..(space left).
        int titleHeight = Math.round((compact ? 24 : height < 150 ? 26 : 34) * Math.min(1.5f, scale));
        if (compactActionRow) titleHeight = Math.max(titleHeight, 22);
        titleHeight = Math.max(14, Math.min(titleHeight,
                height - padding * 2 - actionMinimum));
        // Optional rows are added only while the body keeps its minimum height.
        int body = height - padding * 2 - titleHeight - actionMinimum;
        // Minimum body height in dp: 52% of the height for charts, 42% for meals and 30%
        // otherwise, never below 30. For example, a 200 dp chart needs 104.
        int required = Math.max(30, Math.round(height * (isChart(widgetType) ? .52f
                : widgetType == 0 ? .42f : .30f)));
        boolean meterCandidate = !isChart(widgetType) && emptyMessage == null && metricProgress[1] > 0;
        // The stamp is wanted while an action is pending, while offline, or for a stale snapshot.
        boolean showStamp = !pending.isEmpty() || !NetworkStatus.connected(appContext)
                || (data != null && !today);
        boolean showStatus = false;
        boolean showSubtitle = false;
        boolean showStampVisual = false;
        boolean showMeterVisual = false;
        // Optional lines take space in a fixed order, each subtracting from body. The stamp comes
        // first if at least 24 dp remain, then the 20 dp header, the subtitle and the 13 dp meter
        // while body stays at or above required, and then the stamp again. For example, height 200
        // habits at 200 wide gives a body of 134 against 60, so all fit, leaving 83.
        if (showStamp && body - stampHeight >= 24) {
            showStampVisual = true;
            body -= stampHeight;
        }
        if (body - 20 >= required) {
            showStatus = true;
            body -= 20;
        }
        if (!verySmall && body - subtitleHeight >= required) {
            showSubtitle = true;
            body -= subtitleHeight;
        }
        if (meterCandidate && body - 13 >= required) {
            showMeterVisual = true;
            body -= 13;
        }
        if (!showStampVisual && showStamp && body - stampHeight >= required) {
            showStampVisual = true;
            body -= stampHeight;
        }
        // Floors keep bitmap and row sizes positive on tiny widgets.
        int bodyHeight = Math.max(8, body);
        int bodyWidth = Math.max(24, width - padding * 2);

        views.setViewPadding(R.id.widget_root, dp(appContext, padding), dp(appContext, padding),
                dp(appContext, padding), dp(appContext, padding));
        views.setViewVisibility(R.id.widget_header, showStatus ? android.view.View.VISIBLE : android.view.View.GONE);
        // The title row stays visible so the inline quick action remains reachable when the
        // header is hidden.
        views.setViewVisibility(R.id.widget_titlerow, android.view.View.VISIBLE);
        views.setViewVisibility(R.id.widget_quick,
                compactActionRow ? android.view.View.VISIBLE : android.view.View.GONE);
        // The inline quick button follows the title height, kept within 20–30 dp.
        if (compactActionRow) views.setInt(R.id.widget_quick, "setHeight",
                dp(appContext, Math.max(20, Math.min(titleHeight, 30))));
        views.setViewVisibility(R.id.widget_subtitle,
                showSubtitle ? android.view.View.VISIBLE : android.view.View.GONE);
        // Heights are set even on hidden views so a later visibility change needs no extra call.
        views.setInt(R.id.widget_subtitle, "setHeight", dp(appContext, subtitleHeight));
        views.setViewVisibility(R.id.widget_stamp,
                showStampVisual ? android.view.View.VISIBLE : android.view.View.GONE);
        views.setInt(R.id.widget_stamp, "setHeight", dp(appContext, stampHeight));
        views.setViewVisibility(R.id.widget_footer,
                actionMinimum > 0 ? android.view.View.VISIBLE : android.view.View.GONE);
        // setHeight gets at least 1 even when the footer is hidden.
        for (int id : new int[]{R.id.widget_open, R.id.widget_action2, R.id.widget_action3})
            views.setInt(id, "setHeight", dp(appContext, Math.max(1, actionMinimum)));
        views.setInt(R.id.widget_headline, "setHeight", dp(appContext, titleHeight));
        views.setInt(R.id.widget_page, "setHeight", dp(appContext, titleHeight));
        // Cap the headline size so it fits the title height at the current font scale.
        views.setTextViewTextSize(R.id.widget_headline, android.util.TypedValue.COMPLEX_UNIT_SP,
                Math.min(verySmall ? (compactActionRow ? 13f : 19f)
                        : width < 200 ? 26f : 30f, titleHeight / Math.min(1.5f, scale) * .86f));
        views.setTextColor(R.id.widget_headline,
                showStatus ? theme.ink : accent);
        views.setTextViewText(R.id.widget_headline, metricText(headlineValue));
        views.setTextViewText(R.id.widget_subtitle, subtitleValue);
        // The spoken description joins label, headline, subtitle and status, since the visual
        // parts may be hidden.
        views.setContentDescription(R.id.widget_headline,
                PhoneSurfaces.LABELS[widgetType] + ". " + headlineValue + ". "
                        + subtitleValue + ". " + status);
        views.setImageViewResource(R.id.widget_icon, PhoneSurfaces.ICONS[widgetType]);
        views.setInt(R.id.widget_icon, "setColorFilter", accent);
        String widgetName = label(widgetType, width);
        views.setTextViewText(R.id.widget_title, widgetName);
        views.setTextColor(R.id.widget_title, accent);
        views.setOnClickPendingIntent(R.id.widget_root,
                PhoneSurfaces.open(appContext, widgetType));
        // The refresh button stays hidden; the sync label, brand and stamp carry the refresh
        // intent instead.
        views.setViewVisibility(R.id.widget_refresh, android.view.View.GONE);
        Intent widgetRefresh = new Intent(appContext, PhoneSurfaces.PROVIDERS[widgetType])
                .setAction(REFRESH);
        // Request code 4700 + type gives each widget type its own refresh PendingIntent.
        PendingIntent refresh = PendingIntent.getBroadcast(appContext, 4700 + widgetType, widgetRefresh,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_sync, refresh);
        views.setTextColor(R.id.widget_brand, theme.dim);
        views.setOnClickPendingIntent(R.id.widget_brand, refresh);
        if (showStampVisual) {
            // Pending actions colour the stamp with the accent; other statuses stay dim.
            views.setTextColor(R.id.widget_stamp,
                    pending.isEmpty() ? theme.dim : theme.accent);
            views.setTextViewText(R.id.widget_stamp, status);
            views.setContentDescription(R.id.widget_stamp,
                    status + ". Pulsa para actualizar.");
            views.setOnClickPendingIntent(R.id.widget_stamp, refresh);
        }

        // The badge shows done/target for row types with a goal. Paging may replace it with the
        // page count.
        String badge = !isChart(widgetType) && emptyMessage == null
                && metricProgress[1] > 0 ? Math.round(metricProgress[0])
                + "/" + Math.round(metricProgress[1]) : "";
        if (showMeterVisual) {
            // Small meal and habit counts get discrete segments; others use a continuous fill.
            int goal = widgetType == 0 || widgetType == 6
                    ? (metricProgress[1] >= 2 && metricProgress[1] <= 12
                            ? (int) Math.round(metricProgress[1]) : 0) : 0;
            views.setViewVisibility(R.id.widget_meter, android.view.View.VISIBLE);
            views.setImageViewBitmap(R.id.widget_meter,
                    WidgetCharts.meter(bodyWidth, 7, metricProgress[0],
                            metricProgress[1], accent, goal));
            views.setContentDescription(R.id.widget_meter,
                    Math.round(metricProgress[0]) + " de " + Math.round(metricProgress[1])
                            + " completados");
        } else views.setViewVisibility(R.id.widget_meter, android.view.View.GONE);

        // The routine name is already shown in the subtitle.
        if (widgetType == 2 && showSubtitle && !rowList.isEmpty()
                && rowList.get(0).style == Row.HEAD) rowList.remove(0);
        // addView appends, so the row container is cleared before each render.
        views.removeAllViews(R.id.widget_rows);
        if (emptyMessage == null && isChart(widgetType)) {
            views.setViewVisibility(R.id.widget_chart, android.view.View.VISIBLE);
            views.setViewVisibility(R.id.widget_rows, android.view.View.GONE);
            // Charts get 4 dp top and bottom insets unless the body is under 35 dp.
            int chartInset = bodyHeight < 35 ? 0 : 4;
            views.setViewPadding(R.id.widget_chart, 0, dp(appContext, chartInset),
                    0, dp(appContext, chartInset));
            views.setImageViewBitmap(R.id.widget_chart, WidgetCharts.draw(chartData, widgetType, bodyWidth,
                    bodyHeight - chartInset * 2, accent, scale, false, theme));
            views.setContentDescription(R.id.widget_chart,
                    WidgetCharts.description(chartData, widgetType));
        } else if (emptyMessage == null) {
            views.setViewVisibility(R.id.widget_rows, android.view.View.VISIBLE);
            // Rows are tappable only for meals, workout and habits, and only on today's data.
            boolean actionableRows = (widgetType == 0
                    || widgetType == 2
                    || widgetType == 6)
                    && today;
            // Meal rows are taller than the other rows.
            int naturalRow = widgetType == 0
                    ? Math.max(38, Math.round(36 * scale))
                    : Math.max(28, Math.round(26 * scale));
            // When even one natural row does not fit, rows squeeze to the whole body height and
            // lose the gap.
            boolean compactRows = bodyHeight < naturalRow;
            int rowHeight = compactRows ? Math.max(1, bodyHeight) : naturalRow;
            int rowGap = compactRows ? 0 : ROW_GAP_DP;
            int stride = rowHeight + rowGap;
            // Rows per column count the gap after the last row as free. For example, body 120 with
            // row 28 and gap 6 gives 126/34 = 3.
            int perColumn = Math.max(1, (bodyHeight + rowGap) / stride);
            // Two columns require non-compact rows, a body at least 250 dp wide, and more rows
            // than one column holds.
            int columns = !compactRows && bodyWidth >= 250 && rowList.size() > perColumn ? 2 : 1;
            int capacity = perColumn * columns;
            int page = PhoneSurfaces.prefs(appContext).getInt("page_" + appWidgetId, 0);
            // Ceiling division with the stored page wrapped. For example, 8 rows at capacity 3
            // give 3 pages, and a stored page 4 becomes 1, showing rows 3–5.
            int pageCount = Math.max(1, (rowList.size() + capacity - 1) / capacity);
            page = page % pageCount;
            int visibleItems = Math.min(capacity, Math.max(0, rowList.size() - page * capacity));
            // The number of lines actually used on this page; on a final page with 2 of 8 rows it
            // is 2, so those rows grow to 120/2-6 = 54 dp.
            int visibleColumnRows = Math.max(1, (visibleItems + columns - 1) / columns);
            // Share the body height among the rows actually shown.
            rowHeight = Math.max(1, bodyHeight / visibleColumnRows - rowGap);
            // Below 22 dp the loop adds no rows and the detail text replaces the list.
            if (bodyHeight < 22)
                emptyMessage = "Abre la app para ver el detalle";

            // The column width comes from the full widget width, not bodyWidth.
            int columnWidth = columns == 2 ? (width - 8) / 2 : width;
            RemoteViews pair = null;
            int shown = 0;
            for (int index = page * capacity; bodyHeight >= 22 && index
                    < Math.min(rowList.size(), (page + 1) * capacity); index++) {
                Row entry = rowList.get(index);
                boolean interactive = actionableRows && canTap(widgetType, entry);
                RemoteViews item = row(appContext, entry, columnWidth, rowHeight,
                        interactive, compactRows);
                // Tall rows get larger text and check marks.
                if (rowHeight >= 48) {
                    item.setTextViewTextSize(R.id.row_text,
                            android.util.TypedValue.COMPLEX_UNIT_SP,
                            Math.min(22f, rowHeight / (3.5f * Math.min(scale, 1.5f))));
                    // Rows of 80 dp or more allow two lines of text.
                    item.setInt(R.id.row_text, "setMaxLines", rowHeight >= 80 ? 2 : 1);
                    int mark = Math.min(34, Math.round(rowHeight * .48f));
                    item.setInt(R.id.row_mark, "setWidth", dp(appContext, mark));
                    item.setInt(R.id.row_mark, "setHeight", dp(appContext, mark));
                }
                // The gap is split with the odd dp at the bottom, so 6 gives 3 above and 3 below.
                if (rowGap > 0) item.setViewPadding(R.id.row_space, 0, dp(appContext, rowGap / 2),
                        0, dp(appContext, rowGap - rowGap / 2));
                if (interactive) rowTap(appContext, item, entry, widgetType,
                        appWidgetId, data);
                // In two-column mode even positions open a pair and odd positions close and add
                // it.
                if (columns == 1) views.addView(R.id.widget_rows, item);
                else if (shown % 2 == 0) {
                    pair = new RemoteViews(appContext.getPackageName(), R.layout.widget_row_pair);
                    pair.addView(R.id.pair_left, item);
                } else {
                    pair.addView(R.id.pair_right, item);
                    views.addView(R.id.widget_rows, pair);
                    pair = null;
                }
                shown++;
            }
            // An odd last row leaves an open pair, which is added with only its left cell filled.
            if (pair != null) views.addView(R.id.widget_rows, pair);
            if (pageCount > 1) {
                // The next page wraps to the first page after the last.
                int nextPage = (page + 1) % pageCount;
                badge = (page + 1) + "/" + pageCount + " ›";
                // The data URI is unique per widget and type, so Intent equality keeps each
                // widget's PendingIntent separate and FLAG_UPDATE_CURRENT cannot overwrite another
                // widget's page extra.
                Intent changePage = new Intent(appContext, PhoneSurfaces.PROVIDERS[widgetType])
                        .setAction(PAGE)
                        .setData(android.net.Uri.parse("efwidget://page/" + appWidgetId + "/" + widgetType))
                        .putExtra("owner", HealthAccount.owner(appContext))
                        .putExtra("widget", appWidgetId).putExtra("page", nextPage);
                // The pager sits on the badge only with the header visible and at least 150 dp
                // width; otherwise it uses the page view beside the headline.
                int pagerControl = showStatus
                        ? (width >= 150 ? R.id.widget_badge : R.id.widget_page)
                        : R.id.widget_page;
                views.setOnClickPendingIntent(pagerControl, PendingIntent.getBroadcast(appContext,
                        appWidgetId, changePage,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                views.setContentDescription(pagerControl,
                        "Más elementos, página " + (page + 1) + " de " + pageCount);
                // Narrow widgets show only the arrow; the page numbers stay in the content
                // description.
                views.setTextViewText(pagerControl, width < 150 ? "›" : badge);
                views.setViewVisibility(pagerControl, android.view.View.VISIBLE);
            }
        }

        // The badge needs the header and 150 dp, and shows either done/target or the page count.
        boolean badgeVisible = showStatus && !badge.isEmpty()
                && width >= 150;
        if (badgeVisible) {
            views.setViewVisibility(R.id.widget_badge, android.view.View.VISIBLE);
            views.setTextViewText(R.id.widget_badge, badge);
        } else views.setViewVisibility(R.id.widget_badge, android.view.View.GONE);
        // The sync label needs 150 dp, or 230 when the badge is beside it.
        views.setViewVisibility(R.id.widget_sync, showStatus
                && width >= (badgeVisible ? 230 : 150) ? android.view.View.VISIBLE : android.view.View.GONE);
        int[] actionIds = compactActionRow
                ? new int[]{R.id.widget_quick}
                : new int[]{R.id.widget_open, R.id.widget_action2, R.id.widget_action3};
        // All footer buttons start hidden so stale buttons from an earlier layout never stay
        // visible.
        for (int id : new int[]{R.id.widget_open, R.id.widget_action2, R.id.widget_action3})
            views.setViewVisibility(id, android.view.View.GONE);
        // The single-action types use the first slot: the quick button in compact mode, otherwise
        // the open button.
        int visibleActionId = actionIds[0];
        if (widgetType == 4 && commandCount > 0) {
            // Amounts are assigned by position, so two buttons offer 250 and 500 ml and only three
            // add 100.
            int[] amounts = {250, 500, 100};
            for (int action = 0; action < Math.min(commandCount, actionIds.length); action++) {
                views.setViewVisibility(actionIds[action], android.view.View.VISIBLE);
                views.setTextViewText(actionIds[action], "+" + amounts[action]
                        + (verySmall || compactActionRow || scale > 1.3f ? "" : " ml"));
                views.setContentDescription(actionIds[action],
                        "Agregar " + amounts[action] + " mililitros de agua");
                views.setOnClickPendingIntent(actionIds[action],
                        WidgetActions.water(appContext, appWidgetId, amounts[action], data));
            }
        } else if (widgetType == 5 && commandCount > 0) {
            views.setViewVisibility(visibleActionId, android.view.View.VISIBLE);
            // Small buttons show only the sun or moon; the full wording stays in the content
            // description.
            views.setTextViewText(visibleActionId, sleepOpen
                    ? (verySmall || compactActionRow ? "☀"
                        : "☀  Me desperté")
                    : (verySmall || compactActionRow ? "☾"
                        : "☾  Me voy a dormir"));
            views.setContentDescription(visibleActionId, sleepOpen
                    ? "Terminar el descanso y guardar la noche"
                    : "Empezar a contar el descanso de esta noche");
            views.setOnClickPendingIntent(visibleActionId,
                    sleepAction(appContext, sleepOpen));
        } else if (widgetType == 1 && nextMeal != null) {
            String nextName = nextMeal.optString("name");
            views.setViewVisibility(visibleActionId, android.view.View.VISIBLE);
            // The button label narrows to a plain check or "Marcar" as width drops below 210 dp;
            // the meal name stays in the content description.
            views.setTextViewText(visibleActionId, verySmall || compactActionRow ? "✓"
                    : width < 210 ? "✓  Marcar" : "✓  " + nextName);
            views.setContentDescription(visibleActionId,
                    "Marcar " + nextName + " como consumida; suma sus calorías y sus macros");
            views.setOnClickPendingIntent(visibleActionId,
                    WidgetActions.meal(appContext, appWidgetId, nextMeal, data));
        }
        views.setViewVisibility(R.id.widget_float, android.view.View.GONE);
        views.setViewVisibility(R.id.widget_history, android.view.View.GONE);
        // The detail text also covers the case where rows were skipped because the body was under
        // 22 dp.
        if (emptyMessage != null) {
            views.setViewVisibility(R.id.widget_chart, android.view.View.GONE);
            views.setViewVisibility(R.id.widget_rows, android.view.View.GONE);
            views.setViewVisibility(R.id.widget_detail, android.view.View.VISIBLE);
            views.setTextViewText(R.id.widget_detail, emptyMessage);
        } else views.setViewVisibility(R.id.widget_detail, android.view.View.GONE);
        return views;
    }

    /** Broadcast that starts or ends a sleep record. */
    static PendingIntent sleepAction(Context c, boolean close) {
        // Starting and stopping use different actions and request codes 4909/4910, so both
        // PendingIntents can exist at once.
        Intent i = new Intent(c, HealthReceiver.class).setAction(close ? HealthReceiver.ACTION_SLEEP_STOP
                : HealthReceiver.ACTION_SLEEP_START);
        return PendingIntent.getBroadcast(c, close ? 4910 : 4909, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Opens the route or conquest map in the app. */
    static PendingIntent mapAction(Context c, int type) {
        // Conquest opens the conquest start. Routes open "cardio" while a route draft flag is set,
        // otherwise "cardio-start".
        String hash = type == 8
                ? "conquest-start"
                : PhoneSurfaces.prefs(c).getBoolean("route_draft", false)
                        ? "cardio" : "cardio-start";
        Intent i = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("efapp://Workouts.php#" + hash), c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 4807/4808 keep the route and conquest intents apart.
        return PendingIntent.getActivity(c, type == 8 ? 4808 : 4807,
                i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static int dp(Context c, int value) {
        // Converts dp to pixels with the display density, rounding to the nearest pixel.
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /** Amount left to reach the target, or the amount over it. */
    static String remaining(double current, double target, String unit) {
        // With a 2000 goal, 1800 gives "200 … restantes" and 2300 gives "300 … sobre la meta".
        // Reaching the goal exactly gives 0 restantes.
        if (target <= 0) return "Meta sin definir";
        if (current > target) return num(current - target) + " " + unit + " sobre la meta";
        return num(target - current) + " " + unit + " restantes";
    }

    static boolean canTap(int type, Row r) {
        // Headers and rows without a reference are never tappable.
        if (r.style == Row.HEAD || r.ref == null) return false;
        // Meals and habits need a positive server id; workout rows need the index added in rows().
        if (type == 0 || type == 6) return r.ref.optLong("id") > 0;
        return type == 2 && r.ref.has("index");
    }

    /** Gives each tappable row its own action and description. */
    static void rowTap(Context c, RemoteViews item, Row r, int type, int widgetId, JSONObject data) {
        // Checked again so rowTap can be called for any row.
        if (!canTap(type, r)) return;
        // done decides between "Marcar" and "Desmarcar" in the spoken description; the action
        // itself comes from WidgetActions.
        boolean completed = r.ref.optBoolean("done");
        if (type == 0) {
            item.setOnClickPendingIntent(R.id.row_root, WidgetActions.meal(c, widgetId, r.ref, data));
            item.setContentDescription(R.id.row_root,
                    (completed ? "Desmarcar " : "Marcar ") + r.ref.optString("name")
                            + ", " + r.ref.optString("time"));
        } else if (type == 6) {
            item.setOnClickPendingIntent(R.id.row_root,
                    WidgetActions.habit(c, widgetId, r.ref, data));
            item.setContentDescription(R.id.row_root,
                    (completed ? "Desmarcar " : "Marcar ") + r.ref.optString("name"));
        } else {
            // Workout rows open that exercise in the app instead of toggling anything.
            item.setOnClickPendingIntent(R.id.row_root, PhoneSurfaces.openExercise(c,
                    r.ref.optInt("index"), r.ref.optString("name")));
            item.setContentDescription(R.id.row_root,
                    "Abrir " + r.text + " en la app para registrar la serie");
        }
    }

    /**
     * One list row; its value goes on a second line when the row is tall enough, otherwise
     * beside the text on wide rows.
     */
    static RemoteViews row(Context c, Row r, int width, int height,
                           boolean actionable, boolean compact) {
        RemoteViews item = new RemoteViews(c.getPackageName(), R.layout.widget_row);
        WidgetTheme theme = WidgetTheme.get(c);
        boolean checkable = r.style == Row.DONE || r.style == Row.TODO;
        item.setTextViewText(R.id.row_mark, r.style == Row.DONE
                ? "\u2713" : r.style == Row.HEAD ? "▸" : checkable ? "" : "•");
        item.setTextColor(R.id.row_mark, r.style == Row.DONE
                ? c.getColor(R.color.ef_widget_on_accent)
                : r.style == Row.HEAD ? r.tint : c.getColor(R.color.ef_widget_ink_faint));
        item.setInt(R.id.row_mark, "setBackgroundResource", r.style == Row.DONE
                ? R.drawable.bg_widget_check_done : checkable
                ? (theme.light ? R.drawable.bg_widget_check_light : R.drawable.bg_widget_check) : 0);
        item.setTextViewText(R.id.row_text, r.text);
        item.setTextColor(R.id.row_text, r.style == Row.HEAD ? r.tint
                : r.style == Row.DONE ? theme.dim : theme.ink);
        item.setTextColor(R.id.row_meta, theme.dim);
        item.setTextColor(R.id.row_value, theme.dim);
        // The value goes on a second line in rows of 32 dp or more, otherwise beside the text when
        // the row is at least 190 dp wide. Compact rows never show it.
        boolean stacked = !compact && height >= 32 && !r.value.isEmpty();
        item.setTextViewText(R.id.row_meta, r.value);
        item.setViewVisibility(R.id.row_meta, stacked ? android.view.View.VISIBLE : android.view.View.GONE);
        item.setTextViewText(R.id.row_value, r.value);
        item.setViewVisibility(R.id.row_value, !stacked && !compact && !r.value.isEmpty()
                && width >= 190 ? android.view.View.VISIBLE : android.view.View.GONE);
        if (compact) item.setInt(R.id.row_text, "setMaxLines", 1);
        // Rows narrower than 120 dp use 11 sp text.
        if (width < 120) item.setTextViewTextSize(R.id.row_text,
                android.util.TypedValue.COMPLEX_UNIT_SP, 11f);
        item.setInt(R.id.row_root, "setMinimumHeight",
                dp(c, height));
        item.setInt(R.id.row_root, "setBackgroundResource", actionable
                ? (theme.light ? R.drawable.widget_chip_light : R.drawable.bg_widget_row_tap)
                : R.drawable.bg_widget_row_flat);
        // Tappable rows are chips with 7 dp side padding; flat rows have none.
        item.setViewPadding(R.id.row_root, dp(c, actionable ? 7 : 0), 0,
                dp(c, actionable ? 7 : 0), 0);
        return item;
    }

    /**
     * Returns a type-specific message when the data needed for that widget is absent, otherwise
     * null; types not listed always get null.
     */
    private static String missing(Context c, JSONObject data, int type) {
        if (type == 9) {
            JSONObject consistency = data.optJSONObject("consistency");
            return consistency == null || consistency.optJSONArray("days") == null
                    || consistency.optJSONArray("days").length() == 0
                    ? "Abre Progreso para cargar tu historial de entrenamiento." : null;
        }
        if (type == 4) {
            JSONObject m = data.optJSONObject("water");
            // A water node without a positive goal gets its own message, so the chart is never
            // drawn without a target.
            if (m == null) return "Sin registro de hidratación. Añade agua desde aquí mismo.";
            if (m.optDouble("max", 0) <= 0) return "Define tu meta de hidratación en la app para ver el progreso.";
        }
        // An open or unsynced local sleep record counts as data.
        if (type == 5 && !hasSeries(data, "sleep")
                && SleepTracker.openStart(c) == 0 && SleepTracker.pending(c).length() == 0)
            return "Marca el inicio y el final desde modo sueño.";
        if (type == 7) {
            JSONObject cardio = data.optJSONObject("cardio");
            if (cardio == null || !cardio.optBoolean("available"))
                return "Este servidor aún no guarda rutas GPS.";
            JSONObject route = cardio.optJSONObject("route");
            JSONArray points = route == null ? null : route.optJSONArray("points");
            if (points == null || points.length() < 2)
                return "Sin rutas guardadas. Pulsa «Iniciar ruta»: se guarda sola al terminar.";
        }
        if (type == 8) {
            JSONObject conquest = data.optJSONObject("conquest");
            if (conquest == null || !conquest.optBoolean("available"))
                return "Este servidor aún no guarda zonas de conquista.";
            JSONArray zones = conquest.optJSONArray("zones");
            JSONArray cells = conquest.optJSONArray("cells");
            // Conquest is empty only when both zones and cells are missing or empty.
            if (zones == null || zones.length() == 0) {
                if (cells == null || cells.length() == 0) return "Sin zonas conquistadas. Cierra un territorio en Cardio.";
            }
        }
        return null;
    }

    /**
     * True once any series entry has has_data; a missing node or series gives false.
     */
    private static boolean hasSeries(JSONObject data, String key) {
        JSONObject node = data == null ? null : data.optJSONObject(key);
        JSONArray series = node == null ? null : node.optJSONArray("series");
        for (int i = 0; series != null && i < series.length(); i++)
            if (series.optJSONObject(i) != null && series.optJSONObject(i).optBoolean("has_data")) return true;
        return false;
    }

    private static String emptyText(int type, boolean today) {
        // A stale snapshot gets the same message whatever the type.
        if (!today) return "Este resumen no es de hoy. Abre la app para actualizarlo.";
        switch (type) {
            case 0: return "Sin comidas registradas para hoy.";
            case 1: return "Configura tus objetivos de nutrición en la app.";
            case 2: return "Sin entrenamiento programado para hoy.";
            case 3: return "Sin pasos registrados todavía.";
            case 4: return "Sin registro de hidratación de hoy.";
            case 5: return "Marca el inicio y el final desde modo sueño.";
            case 6: return "Sin hábitos programados para hoy.";
            case 7: return "Sin rutas guardadas todavía.";
            case 8: return "Sin zonas conquistadas todavía.";
            default: return "Abre la app para cargar tus datos.";
        }
    }

    /** {value, target}; zeroes when the widget has no progress value. */
    static double[] progress(JSONObject d, int type) {
        // Types 7 and up carry no progress value.
        if (type >= 7) return new double[]{0, 0};
        // Meals and habits count done entries against the list length, including entries that are
        // not objects.
        if (type == 0 || type == 6) {
            JSONArray list = d.optJSONArray(type == 0 ? "meals" : "habits");
            if (list == null) return new double[]{0, 0};
            int done = 0;
            for (int i = 0; i < list.length(); i++)
                if (list.optJSONObject(i) != null && list.optJSONObject(i).optBoolean("done")) done++;
            return new double[]{done, list.length()};
        }
        // For macros the first array entry holds the calorie totals; rows() lists the others from
        // index 1.
        JSONObject m = type == 1 ? (d.optJSONArray("macros") == null ? null : d.optJSONArray("macros").optJSONObject(0))
                : d.optJSONObject(type == 2 ? "workout" : type == 3 ? "steps" : type == 4 ? "water" : "sleep");
        if (m == null) return new double[]{0, 0};
        // The keys differ by type: workout uses done/total, sleep uses hours/max, and steps, water
        // and macros use cur/max.
        return new double[]{m.optDouble(type == 2 ? "done" : type == 5 ? "hours" : "cur", 0),
                m.optDouble(type == 2 ? "total" : "max", 0)};
    }

    static String headline(JSONObject d, int type) {
        if (type == 9) {
            JSONObject consistency = d.optJSONObject("consistency");
            if (consistency == null) return "Consistencia";
            WidgetMonth.Month month = new WidgetMonth.Month(consistency.optJSONArray("days"),
                    d.optString("date"));
            // The count of active days in the month uses the singular form for exactly 1.
            return month.active + (month.active == 1 ? " día este mes" : " días este mes");
        }
        if (type == 7) {
            JSONObject cardio = d.optJSONObject("cardio");
            JSONObject route = cardio == null ? null : cardio.optJSONObject("route");
            return route == null ? "Sin rutas" : plain(route.optDouble("distance_km")) + " km";
        }
        if (type == 8) {
            JSONObject conquest = d.optJSONObject("conquest");
            return conquest == null ? "Sin zonas"
                    : conquest.optInt("total_zones") + " zonas";
        }
        double[] p = progress(d, type);
        if (type == 0)
            return Math.round(p[0]) + " / " + Math.round(p[1]) + " comidas";
        if (type == 1)
            return num(p[0]) + " kcal";
        if (type == 2) {
            JSONObject workout = d.optJSONObject("workout");
            if (workout == null || (!workout.optBoolean("is_workout")
                    && !workout.optBoolean("is_rest_day"))) return "Sin rutina de hoy";
            return workout.optBoolean("is_rest_day") ? "Día de descanso"
                    : Math.round(p[0]) + " / " + Math.round(p[1]) + " series";
        }
        if (type == 3)
            return num(p[0]) + " pasos";
        if (type == 4)
            return d.optJSONObject("water") == null ? "Sin datos de agua"
                    : num(p[0]) + " ml";
        if (type == 5) {
            JSONObject sleep = d.optJSONObject("sleep");
            // Without has_data the stored hours are not shown.
            return sleep == null || !sleep.optBoolean("has_data") ? "Sin noche registrada" : hm(p[0]);
        }
        // The remaining type 6 (habits) ends here.
        return Math.round(p[0]) + " / " + Math.round(p[1]) + " hábitos";
    }

    static final class Row {
        static final int PLAIN = 0;
        static final int TODO = 1;
        static final int DONE = 2;
        static final int HEAD = 3;

        final int style;
        final String text;
        final String value;
        final int tint;
        /**
         * Mutable so a builder can attach the reference after construction through with().
         */
        JSONObject ref;

        Row with(JSONObject reference) { ref = reference; return this; }
        Row(int style, String text, String value, int tint){
            this.style = style;
            // Null text and value become empty strings, so later isEmpty checks need no null test.
            this.text = text == null ? "" : text;
            this.value = value == null ? "" : value;
            this.tint = tint;
        }

        static Row of(String t, String v) { return new Row(PLAIN, t, v, 0); }
        static Row done(boolean on, String t, String v) {
            return new Row(on ? DONE : TODO, t, v, 0);
        }
        static Row head(String t, int tint) { return new Row(HEAD, t, "", tint); }
        /**
         * Text marks for summary(); the widget rows draw their own marks in row().
         */
        String mark() {
            return style == DONE ? "✓" : style == TODO ? "○" : style == HEAD ? "▸" : "•";
        }
    }

    /**
     * Builds the list rows for one type from the snapshot. Types without a branch here return an
     * empty list.
     */
    static List<Row> rows(JSONObject d, int type) {
        List<Row> out = new ArrayList<>();
        if (d == null) return out;
        int tint = PhoneSurfaces.TINTS[type];
        if (type == 0) {
            JSONArray list = d.optJSONArray("meals");
            if (list != null) for (int i = 0; i < list.length(); i++) {
                // Each meal row keeps its JSON object as reference, so taps can read id, name and
                // done.
                JSONObject m = list.optJSONObject(i); if (m == null) continue;
                out.add(Row.done(m.optBoolean("done"), m.optString("name"),
                        m.optString("time") + " · " + m.optInt("kcal") + " kcal").with(m));
            }
            return out;
        }
        if (type == 1) {
            JSONArray list = d.optJSONArray("macros");
            if (list == null) return out;
            // Starts at 1 because entry 0 holds the totals shown in the headline.
            for (int i = 1; i < list.length(); i++) {
                JSONObject m = list.optJSONObject(i); if (m == null) continue;
                out.add(Row.of(m.optString("label"), num(m.optDouble("cur"))
                        + " / " + num(m.optDouble("max")) + " " + m.optString("unit")));
            }
            return out;
        }
        if (type == 2) {
            JSONObject w = d.optJSONObject("workout"); if (w == null) return out;
            if (w.optBoolean("is_rest_day")) {
                out.add(Row.of("Recuperación y hábitos", "")); return out;
            }
            if (!w.optBoolean("is_workout")) return out;
            String routineName = w.optString("name", "").trim();
            // The routine header is added first; render removes it when the subtitle already shows
            // the name.
            if (!routineName.isEmpty()) out.add(Row.head(routineName, tint));
            JSONArray list = w.optJSONArray("exercises");
            JSONArray sets = w.optJSONArray("exercise_sets");
            if (list != null) for (int i = 0; i < list.length(); i++) {
                // exercise_sets is read by the same index as exercises, each entry as [done,
                // total].
                JSONArray completed = sets == null ? null : sets.optJSONArray(i);
                JSONObject ref = new JSONObject();
                try { ref.put("index", i).put("name", list.optString(i)); } catch (Exception ignored) {}
                if (completed == null) out.add(Row.of(list.optString(i), "").with(ref));
                else {
                    int done = completed.optInt(0), total = completed.optInt(1);
                    out.add(Row.done(total > 0 && done >= total, list.optString(i),
                            done + "/" + total + " series").with(ref));
                }
            }
            return out;
        }
        if (type == 4) {
            JSONObject w = d.optJSONObject("water"); if (w == null) return out;
            long max = w.optLong("max"), cur = w.optLong("cur");
            // With a 2000 goal and 1250 drunk the rows read "Objetivo diario 2000 ml" and "Te
            // faltan 750 ml". Once reached, the second row becomes "Objetivo alcanzado".
            long left = Math.max(0, max - cur);
            if (max <= 0) out.add(Row.of("Objetivo diario", "sin definir"));
            else { out.add(Row.of("Objetivo diario", num(max) + " ml"));
                out.add(Row.of(left == 0 ? "Objetivo alcanzado" : "Te faltan",
                        left == 0 ? "" : num(left) + " ml")); }
            return out;
        }
        if (type == 5) {
            JSONObject sleep = d.optJSONObject("sleep");
            if (sleep == null || !sleep.optBoolean("has_data")) return out;
            out.add(Row.of("Última noche", shortDate(sleep.optString("date"))));
            double goal = sleep.optDouble("max", 0);
            // The goal row appears only when a positive goal exists.
            if (goal > 0) out.add(Row.of("Objetivo", plain(goal) + " h"));
            return out;
        }
        if (type == 6) {
            JSONArray list = d.optJSONArray("habits");
            if (list == null) return out;
            // Pending habits first, then the completed ones.
            for (int pass = 0; pass < 2; pass++)
                for (int i = 0; i < list.length(); i++) {
                    JSONObject h = list.optJSONObject(i); if (h == null) continue;
                    boolean done = h.optBoolean("done");
                    if (done == (pass == 1))
                        out.add(Row.done(done, h.optString("name"), "").with(h));
                }
        }
        return out;
    }

    /** Plain-text list of the widget rows. */
    static String summary(JSONObject data, int type) {
        List<Row> list = rows(data, type);
        // An empty list returns today's empty text for the type, even for stale data.
        if (list.isEmpty()) return emptyText(type, true);
        StringBuilder out = new StringBuilder();
        for (Row row : list) {
            if (out.length() > 0) out.append('\n');
            // Each line is mark, space, text, then two spaces and the value when present.
            out.append(row.mark()).append(' ').append(row.text);
            if (!row.value.isEmpty()) out.append("  ").append(row.value);
        }
        return out.toString();
    }

    /**
     * Empty subclasses let each widget kind be registered as its own provider with identical
     * behaviour. update and render reach them through PhoneSurfaces.PROVIDERS by type index.
     */
    public static class Meals extends FitnessWidget {}
    public static class Macros extends FitnessWidget {}
    public static class Workout extends FitnessWidget {}
    public static class Steps extends FitnessWidget {}
    public static class Water extends FitnessWidget {}
    public static class Sleep extends FitnessWidget {}
    public static class Habits extends FitnessWidget {}
    public static class Cardio extends FitnessWidget {}
    public static class Conquest extends FitnessWidget {}
    public static class Consistency extends FitnessWidget {}
    public static class GlobalConsistency extends FitnessWidget {}
    public static class Wellbeing extends FitnessWidget {}
}
