/*
 * Builds the route widget as a single bitmap placed in a shared fitness_widget layout, plus up to
 * two tappable views over it. render hides the layout's generic views and reads the cardio routes
 * with routes(). It optionally rotates the list to a per-widget stored position, then hands that
 * list to draw, panel and description. Each of those treats the list's first entry as the shown
 * route. Points are read as [lat, lng] arrays: Fit projects them into a box, while valid, first,
 * last, near and bounds skip entries that are null or shorter than two.
 */
package com.renrivio.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Rutas" widget: the recent GPS cardio routes drawn map-style next to stats
 * for the shown route — distance, duration, pace — plus a 7-day summary.
 * It draws the stored points only.
 */
final class WidgetRoutes {
    private static final float SCALE = 2f;
    static final int MIN_W = 250;
    private static final int STOP = 0xFFF16060; // finish dot
    private static final int GO = 0xFF22C55E;   // start-dot green
    private static final Locale ES = new Locale("es", "MX");

    private WidgetRoutes() {
    }

    /**
     * Builds the whole RemoteViews on each call; widthDp and heightDp are the widget's current
     * size in dp and drive both the bitmap size and the panel split.
     */
    static RemoteViews render(Context c, JSONObject widget, int widgetId, int widthDp,
            int heightDp) {
        WidgetTheme theme = WidgetTheme.get(c);
        int accent = theme.tint(7);
        int end = theme.tintEnd(7);
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.fitness_widget);
        // The layout is shared, so every generic view is hidden first; only widget_chart, and when
        // they apply widget_history and widget_float, are shown again below.
        int[] hide = {R.id.widget_header, R.id.widget_titlerow, R.id.widget_subtitle,
                R.id.widget_meter, R.id.widget_rows, R.id.widget_detail, R.id.widget_stamp,
                R.id.widget_footer, R.id.widget_float};
        for (int id : hide) {
            v.setViewVisibility(id, View.GONE);
        }
        // Clears child views left in widget_rows, so a layout reused from another rendering
        // carries nothing over.
        v.removeAllViews(R.id.widget_rows);
        v.setInt(R.id.widget_root, "setBackgroundResource", R.drawable.bg_widget_map_black);
        v.setViewPadding(R.id.widget_root, 0, 0, 0, 0);

        // An empty owner string counts as signed out; that hides the button and chip and switches
        // the panel and description to the sign-in text.
        boolean signedIn = !HealthAccount.owner(c).isEmpty();
        JSONObject cardio = widget == null ? null : widget.optJSONObject("cardio");
        List<JSONObject> routes = routes(cardio);

        // Rotate to the picked route unless the latest one is from today ("Hoy").
        // Each widget instance keeps its own position.
        boolean fresh = !routes.isEmpty() && days(routes.get(0).optString("date"),
                widget == null ? "" : widget.optString("date")) == 0;
        int n = routes.size();
        int pick = 0;
        if (!fresh && n > 1) {
            // floorMod keeps a stale or negative stored index in range, e.g. a stored 4 with n = 3
            // gives 1, and so does a stored -2.
            pick = Math.floorMod(PhoneSurfaces.prefs(c).getInt("route_pick_" + widgetId, 0), n);
            if (pick > 0) {
                // Rotation keeps the order and moves the picked route to the front, e.g. pick 1 of
                // [r0, r1, r2] gives [r1, r2, r0]. The other routes still serve as map context and
                // in the 7-day count.
                List<JSONObject> rotated = new ArrayList<>(routes.subList(pick, n));
                rotated.addAll(routes.subList(0, pick));
                try {
                    // The head is re-parsed into a fresh object before "_picked" is added, so the
                    // flag lands on the copy and not on the JSONObject inside the cardio array. If
                    // parsing fails, the uncopied, unflagged route stays at the front.
                    JSONObject head = new JSONObject(rotated.get(0).toString()).put("_picked", true);
                    rotated.set(0, head);
                } catch (JSONException ignored) {
                }
                routes = rotated;
            }
        }

        // Floors of 200 x 90 dp keep the map box and the panel from collapsing when the host
        // reports a tiny or zero size.
        int w = Math.max(200, widthDp);
        int h = Math.max(90, heightDp);
        int panelW = panelWidth(w);
        v.setViewVisibility(R.id.widget_chart, View.VISIBLE);
        v.setViewPadding(R.id.widget_chart, 0, 0, 0, 0);
        v.setImageViewBitmap(R.id.widget_chart, draw(c, widget, routes, w, h, panelW, theme,
                accent, end, signedIn));
        v.setContentDescription(R.id.widget_chart, description(widget, routes, signedIn));
        v.setOnClickPendingIntent(R.id.widget_root,
                PhoneSurfaces.open(c, 7));

        if (signedIn) {
            // The "route_draft" preference only switches the button's label and description
            // between starting and continuing a route; the click action is the same either way.
            boolean active = PhoneSurfaces.prefs(c).getBoolean("route_draft", false);
            v.setViewVisibility(R.id.widget_history, View.VISIBLE);
            v.setTextViewText(R.id.widget_history, active ? "▶  Continuar" : "▶  Iniciar ruta");
            v.setInt(R.id.widget_history, "setBackgroundResource", theme.button);
            v.setTextColor(R.id.widget_history, theme.onAccent);
            v.setTextViewTextSize(R.id.widget_history, TypedValue.COMPLEX_UNIT_SP, 11);
            v.setInt(R.id.widget_history, "setHeight", dp(c, 28));
            // The button is as wide as the stats panel less 24 dp, so it sits inside the panel
            // drawn into the bitmap; dp() converts because setWidth takes pixels.
            v.setInt(R.id.widget_history, "setWidth", dp(c, panelW - 24));
            v.setContentDescription(R.id.widget_history, active
                    ? "Continuar la ruta GPS en curso"
                    : "Iniciar una ruta GPS; se guarda al detenerla");
            v.setOnClickPendingIntent(R.id.widget_history, FitnessWidget.mapAction(c, 7));
        } else {
            v.setViewVisibility(R.id.widget_history, View.GONE);
        }

        // Chip inside the art that steps to the next route.
        if (signedIn && !fresh && n > 1) {
            v.setViewVisibility(R.id.widget_float, View.VISIBLE);
            v.setTextViewText(R.id.widget_float, "‹  Ruta " + (pick + 1) + " de " + n + "  ›");
            v.setInt(R.id.widget_float, "setBackgroundResource", R.drawable.bg_widget_action);
            v.setTextColor(R.id.widget_float, 0xFFFFFFFF);
            v.setTextViewTextSize(R.id.widget_float, TypedValue.COMPLEX_UNIT_SP, 10);
            v.setInt(R.id.widget_float, "setHeight", dp(c, 26));
            v.setContentDescription(R.id.widget_float,
                    "Cambiar la ruta que se muestra. Ahora la " + (pick + 1) + " de " + n);
            // The data URI carries the widget id, so the Intents of different widgets are not
            // equal. Without it, PendingIntents from different widgets could match under Intent
            // equality, and FLAG_UPDATE_CURRENT would overwrite one widget's extras with
            // another's.
            Intent step = new Intent(c, FitnessWidget.Cardio.class)
                    .setAction("com.renrivio.app.WIDGET_ROUTE")
                    .setData(Uri.parse("efwidget://route/" + widgetId))
                    .putExtra("owner", HealthAccount.owner(c))
                    .putExtra("widget", widgetId)
                    .putExtra("pick", pick + 1);
            v.setOnClickPendingIntent(R.id.widget_float, PendingIntent.getBroadcast(c,
                    5300 + Math.abs(widgetId % 400), step, PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE));
        }
        return v;
    }

    /** Width in dp of the stats panel on the right; the map gets the rest. */
    static int panelWidth(int w) {
        // Takes 40% of the width, kept within 128–170 dp: w = 250 gives 100, raised to 128; w =
        // 400 gives 160; w = 500 gives 200, capped at 170.
        return Math.max(128, Math.min(170, Math.round(w * 0.40f)));
    }

    // ---- data ----

    static List<JSONObject> routes(JSONObject cardio) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray recent = cardio == null ? null : cardio.optJSONArray("recent");
        for (int i = 0; recent != null && i < recent.length(); i++) {
            JSONObject r = recent.optJSONObject(i);
            if (r != null) {
                out.add(r);
            }
        }
        if (out.isEmpty() && cardio != null && cardio.optJSONObject("route") != null) {
            out.add(cardio.optJSONObject("route"));
        }
        return out;
    }

    // ---- drawing ----

    static Bitmap draw(Context c, JSONObject widget, List<JSONObject> routes, int w, int h,
            int panelW, WidgetTheme theme, int accent, int end, boolean signedIn) {
        Bitmap bmp = Bitmap.createBitmap(Math.round(w * SCALE), Math.round(h * SCALE),
                Bitmap.Config.ARGB_8888);
        Canvas g = new Canvas(bmp);
        g.scale(SCALE, SCALE);
        Typeface inter = c.getResources().getFont(R.font.inter);
        RectF all = new RectF(0, 0, w, h);
        Path clip = new Path();
        // The 26 dp rounded clip keeps the glow, the dot grid and the panel wash inside the
        // widget's rounded corners.
        clip.addRoundRect(all, 26, 26, Path.Direction.CW);
        g.clipPath(clip);

        // Near-black with a soft accent glow behind the map.
        g.drawColor(0xFF07090C);
        float artW = w - panelW;
        Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Keeps the accent's RGB and replaces its alpha with a fixed low value, so the glow stays
        // faint whatever the accent's own alpha is. It is centred on the map area, not on the
        // whole width.
        glow.setShader(new RadialGradient(artW * 0.55f, h * 0.5f, Math.max(artW, h) * 0.75f,
                (accent & 0x00FFFFFF) | 0x30000000, 0x00000000, Shader.TileMode.CLAMP));
        g.drawRect(all, glow);
        Paint dots = fillP(0x14FFFFFF);
        for (float y = 10; y < h; y += 12) {
            for (float x = 10; x < w; x += 12) {
                g.drawCircle(x, y, 0.7f, dots);
            }
        }

        JSONObject main = routes.isEmpty() ? null : routes.get(0);
        JSONArray pts = main == null ? null : main.optJSONArray("points");
        // The map box leaves 30 dp at the top for the title row and ends 6 dp short of the panel
        // edge.
        RectF box = new RectF(14, 30, artW - 6, h - 14);
        // At least two usable points are needed for a line; otherwise the placeholder ring is
        // drawn instead.
        if (pts != null && valid(pts) >= 2) {
            // The latest route anchors the frame; nearby history is context
            // (same neighborhood only — a route across town would just shrink
            // today's trace to a dot).
            List<JSONArray> group = new ArrayList<>();
            group.add(pts);
            for (int i = 1; i < routes.size(); i++) {
                JSONArray older = routes.get(i).optJSONArray("points");
                if (older != null && valid(older) >= 2 && near(pts, older)) {
                    group.add(older);
                }
            }
            // One projection is fitted to the union of the kept routes, so the older traces line
            // up with the shown one in the same coordinates.
            Fit fit = fit(group, box);
            // Line width is 3.5% of the box's shorter side, kept within 2.2–4.2 dp; a 80 dp short
            // side gives 2.8 dp.
            float stroke = Math.max(2.2f, Math.min(4.2f,
                    Math.min(box.width(), box.height()) * 0.035f));
            // Older routes are drawn first, thinner and faint, so the shown route is painted over
            // them.
            for (int i = 1; i < group.size(); i++) {
                g.drawPath(trace(group.get(i), fit), stroke(0x38FFFFFF, Math.max(1.2f, stroke * 0.55f)));
            }
            Path line = trace(pts, fit);
            // first and last cannot return null here because valid() already found at least two
            // usable points; their positions anchor the gradient and the start and finish dots.
            JSONArray fp = first(pts);
            JSONArray lp = last(pts);
            float sx = fit.x(fp.optDouble(1));
            float sy = fit.y(fp.optDouble(0));
            float ex = fit.x(lp.optDouble(1));
            float ey = fit.y(lp.optDouble(0));
            // A wide, blurred, low-alpha copy of the same path is drawn under the sharp line to
            // make the glow.
            Paint under = stroke(accent, stroke * 3.4f);
            under.setShader(new LinearGradient(sx, sy, ex, ey, accent, end, Shader.TileMode.CLAMP));
            under.setAlpha(60);
            under.setMaskFilter(new BlurMaskFilter(stroke * 2.2f, BlurMaskFilter.Blur.NORMAL));
            g.drawPath(line, under);
            Paint l = stroke(accent, stroke);
            l.setShader(new LinearGradient(sx, sy, ex, ey, accent, end, Shader.TileMode.CLAMP));
            g.drawPath(line, l);
            dot(g, sx, sy, stroke * 1.35f, GO);
            dot(g, ex, ey, stroke * 1.35f, STOP);
        } else {
            // No trace yet: a faint dashed ring as a placeholder.
            Paint faint = stroke(0x40FFFFFF, 2f);
            faint.setPathEffect(new DashPathEffect(new float[]{6, 6}, 0));
            float r = Math.min(box.width(), box.height()) * 0.32f;
            float cx = box.centerX();
            float cy = box.centerY() + 4;
            g.drawCircle(cx, cy, r, faint);
            dot(g, cx, cy - r, 3.2f, accent);
        }

        // Title and route count.
        g.drawCircle(18, 18, 3.4f, fillP(accent));
        g.drawText("Rutas", 26, 22, label(inter, 0xFFF4F5F8, 12, true, Paint.Align.LEFT));
        if (routes.size() > 1) {
            // The paint is measured with the same face, size and weight as the title, so the count
            // starts 8 dp after "Rutas" ends.
            float tw = label(inter, 0, 12, true, Paint.Align.LEFT).measureText("Rutas");
            g.drawText(routes.size() + " recientes", tw + 26 + 8, 22,
                    label(inter, 0x99FFFFFF, 10, false, Paint.Align.LEFT));
        }

        panel(g, inter, widget, routes, w, h, panelW, theme, accent, signedIn);
        return bmp;
    }

    /**
     * Paints a dark wash over the right panelW dp and lays out the text from the top down,
     * checking each block against bottom so nothing runs into the button area.
     */
    private static void panel(Canvas g, Typeface inter, JSONObject widget, List<JSONObject> routes,
            int w, int h, int panelW, WidgetTheme theme, int accent, boolean signedIn) {
        float left = w - panelW;
        Paint wash = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A 28 dp horizontal fade from transparent to the panel colour softens the seam between
        // the map and the solid panel.
        wash.setShader(new LinearGradient(left - 22, 0, left + 6, 0,
                0x0010131A, 0xE610131A, Shader.TileMode.CLAMP));
        g.drawRect(left - 22, 0, left + 6, h, wash);
        g.drawRect(left + 6, 0, w, h, fillP(0xE610131A));

        int ink = 0xFFF4F5F8;
        int metaInk = 0xFF9AA0AC;
        float pad = 12;
        float x = left + pad;
        float right = w - pad;
        float width = right - x;
        JSONObject r = routes.isEmpty() ? null : routes.get(0);
        // When signed in, 46 dp at the bottom is kept clear for the start/continue button that is
        // laid over the bitmap.
        float bottom = h - (signedIn ? 46 : 12);

        if (r == null) {
            g.drawText(signedIn ? "SIN RUTAS AÚN" : "INICIA SESIÓN", x, 24,
                    label(inter, metaInk, 9, true, Paint.Align.LEFT));
            float y = 46;
            String hint = signedIn
                    ? "Sal a caminar o correr y tu recorrido aparecerá aquí."
                    : "Abre la app para ver tus rutas.";
            // Lines are written 15 dp apart, and any line whose baseline would fall below bottom
            // is dropped.
            for (String line : wrap(hint, width, label(inter, ink, 11.5f, true, Paint.Align.LEFT))) {
                if (y > bottom) {
                    break;
                }
                g.drawText(line, x, y, label(inter, ink, 11.5f, true, Paint.Align.LEFT));
                y += 15;
            }
            return;
        }

        // Label + name: says whether this is the latest or a picked route.
        String when = relDay(r.optString("date"), widget == null ? "" : widget.optString("date"));
        // Routes flagged "_picked" by render's rotation get the "RUTA" prefix; the unrotated first
        // route gets "ÚLTIMA".
        String label = (r.optBoolean("_picked") ? "RUTA · " : "ÚLTIMA · ") + when;
        g.drawText(fit(label.toUpperCase(ES), width, label(inter, accent, 9, true, Paint.Align.LEFT)),
                x, 22, label(inter, accent, 9, true, Paint.Align.LEFT));
        String name = r.optString("name", "Cardio");
        g.drawText(fit(name, width, label(inter, ink, 11, true, Paint.Align.LEFT)), x, 37,
                label(inter, ink, 11, true, Paint.Align.LEFT));

        // Hero distance.
        double km = r.optDouble("distance_km", 0);
        double min = r.optDouble("duration_min", 0);
        String kmText = plain(km);
        float heroSp = 30;
        Paint hero = label(inter, ink, heroSp, true, Paint.Align.LEFT);
        // Shrinks the hero size one step at a time from 30 down to 18 until the number plus 22 dp
        // for the "km" suffix fits the panel width. At 18 it is drawn even if it still overflows.
        while (heroSp > 18 && hero.measureText(kmText) + 22 > width) {
            heroSp -= 1;
            hero = label(inter, ink, heroSp, true, Paint.Align.LEFT);
        }
        // The hero baseline sits its own text size below the name line, so a smaller font pulls
        // the stats up with it.
        float heroY = 37 + heroSp + 4;
        g.drawText(kmText, x, heroY, hero);
        g.drawText("km", x + hero.measureText(kmText) + 3, heroY,
                label(inter, metaInk, heroSp * 0.42f, true, Paint.Align.LEFT));

        // Duration + pace / kcal fallback.
        float y = heroY + 18;
        if (y <= bottom + 4) {
            List<String[]> stats = new ArrayList<>();
            if (min > 0) {
                // Durations of an hour or more become h:mm, e.g. 95 min gives "1:35" with unit
                // "h"; shorter ones are rounded, e.g. 42.6 gives "43" min.
                stats.add(new String[]{min >= 60
                        ? (Math.round(min) / 60) + ":" + String.format(Locale.ROOT, "%02d", Math.round(min) % 60)
                        : num(min), min >= 60 ? "h" : "min"});
            }
            // Pace is shown only when distance is over 0.05 km and duration is positive, which
            // keeps min / km away from zero or tiny divisors. Otherwise the route's kcal is shown,
            // when positive.
            if (km > 0.05 && min > 0) {
                stats.add(new String[]{pace(min / km), "/km"});
            } else if (r.optInt("kcal") > 0) {
                stats.add(new String[]{num(r.optInt("kcal")), "kcal"});
            }
            float cx = x;
            for (String[] s : stats) {
                Paint big = label(inter, ink, 12.5f, true, Paint.Align.LEFT);
                Paint small = label(inter, metaInk, 9, true, Paint.Align.LEFT);
                float need = big.measureText(s[0]) + 2 + small.measureText(s[1]);
                // Stats are placed left to right 10 dp apart; the first one that would pass the
                // right edge, and every one after it, is dropped.
                if (cx + need > right) {
                    break;
                }
                g.drawText(s[0], cx, y, big);
                g.drawText(s[1], cx + big.measureText(s[0]) + 2, y, small);
                cx += need + 10;
            }
        }

        // 7-day summary.
        int week = 0;
        double weekKm = 0;
        String ref = widget == null ? "" : widget.optString("date");
        // Only routes in the given list are counted; those dated in the 0–6 days before the
        // widget's reference date count, while unreadable (-1) and future dates are left out.
        for (JSONObject o : routes) {
            long d = days(o.optString("date"), ref);
            if (d >= 0 && d < 7) {
                week++;
                weekKm += o.optDouble("distance_km", 0);
            }
        }
        float sy = y + 18;
        if (week > 0 && sy <= bottom) {
            String sum = "7 días · " + week + (week == 1 ? " ruta" : " rutas") + " · "
                    + plain(weekKm) + " km";
            g.drawText(fit(sum, width, label(inter, metaInk, 9.5f, true, Paint.Align.LEFT)), x, sy,
                    label(inter, metaInk, 9.5f, true, Paint.Align.LEFT));
        }
    }

    /**
     * Builds the accessibility text for the bitmap; the first argument is not read. The minute
     * count is rounded, e.g. 42.6 gives 43.
     */
    static String description(JSONObject ignored, List<JSONObject> routes, boolean signedIn) {
        if (!signedIn) {
            return "Rutas. Inicia sesión en la app para ver tus recorridos.";
        }
        if (routes.isEmpty()) {
            return "Rutas. Aún no hay rutas guardadas.";
        }
        JSONObject r = routes.get(0);
        double km = r.optDouble("distance_km", 0);
        double min = r.optDouble("duration_min", 0);
        StringBuilder s = new StringBuilder("Imagen de tus últimas ").append(routes.size())
                .append(r.optBoolean("_picked") ? " rutas. La elegida, " : " rutas. La más reciente, ").append(r.optString("name", "Cardio"))
                .append(": ").append(plain(km)).append(" kilómetros en ")
                .append(Math.round(min)).append(" minutos");
        if (km > 0.05 && min > 0) {
            s.append(", ritmo ").append(pace(min / km)).append(" por kilómetro");
        }
        return s.append('.').toString();
    }

    // ---- geometry ----

    static final class Fit {
        float k;
        float dx;
        float dy;
        double lngMin;
        double latMax;
        double cos;

        float x(double lng) {
            return dx + (float) ((lng - lngMin) * cos * k);
        }

        float y(double lat) {
            return dy + (float) ((latMax - lat) * k);
        }
    }

    /**
     * Finds the lat/lng bounding box over all given routes and picks the largest uniform scale
     * that fits the box, then centres the result. For a 200 x 100 box with spanX 0.01 and spanY
     * 0.02, k = min(20000, 5000) = 5000, the drawing is 50 dp wide and dx = left + 75.
     */
    private static Fit fit(List<JSONArray> routes, RectF box) {
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (JSONArray r : routes) {
            for (int i = 0; i < r.length(); i++) {
                JSONArray p = r.optJSONArray(i);
                if (p == null || p.length() < 2) {
                    continue;
                }
                minLat = Math.min(minLat, p.optDouble(0));
                maxLat = Math.max(maxLat, p.optDouble(0));
                minLng = Math.min(minLng, p.optDouble(1));
                maxLng = Math.max(maxLng, p.optDouble(1));
            }
        }
        Fit f = new Fit();
        f.latMax = maxLat;
        f.lngMin = minLng;
        // The 0.05 floor on the cosine keeps x from collapsing to nothing near the poles.
        f.cos = Math.max(0.05, Math.cos(Math.toRadians((minLat + maxLat) / 2)));
        // The 1e-6 floors avoid dividing by zero when every point shares a latitude or longitude,
        // for example a single repeated point.
        double spanX = Math.max((maxLng - minLng) * f.cos, 1e-6);
        double spanY = Math.max(maxLat - minLat, 1e-6);
        f.k = (float) Math.min(box.width() / spanX, box.height() / spanY);
        f.dx = box.left + (box.width() - (float) (f.k * spanX)) / 2;
        f.dy = box.top + (box.height() - (float) (f.k * spanY)) / 2;
        return f;
    }

    /**
     * Connects usable points in order with straight segments; the first usable point starts the
     * path, whatever its index.
     */
    private static Path trace(JSONArray pts, Fit f) {
        Path path = new Path();
        int n = 0;
        for (int i = 0; i < pts.length(); i++) {
            JSONArray p = pts.optJSONArray(i);
            if (p == null || p.length() < 2) {
                continue;
            }
            float x = f.x(p.optDouble(1));
            float y = f.y(p.optDouble(0));
            if (n++ == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        return path;
    }

    private static int valid(JSONArray pts) {
        int n = 0;
        for (int i = 0; i < pts.length(); i++) {
            JSONArray p = pts.optJSONArray(i);
            if (p != null && p.length() >= 2) {
                n++;
            }
        }
        return n;
    }

    private static JSONArray first(JSONArray pts) {
        for (int i = 0; i < pts.length(); i++) {
            JSONArray p = pts.optJSONArray(i);
            if (p != null && p.length() >= 2) {
                return p;
            }
        }
        return null;
    }

    private static JSONArray last(JSONArray pts) {
        for (int i = pts.length() - 1; i >= 0; i--) {
            JSONArray p = pts.optJSONArray(i);
            if (p != null && p.length() >= 2) {
                return p;
            }
        }
        return null;
    }

    /** Same neighborhood: the two routes' bounding boxes union stays close
     * to one route's own diagonal. */
    private static boolean near(JSONArray a, JSONArray b) {
        double[] ba = bounds(a);
        double[] bb = bounds(b);
        double own = Math.hypot(ba[1] - ba[0], ba[3] - ba[2]);
        double union = Math.hypot(Math.max(ba[1], bb[1]) - Math.min(ba[0], bb[0]),
                Math.max(ba[3], bb[3]) - Math.min(ba[2], bb[2]));
        return union < Math.max(0.06, own * 4);
    }

    /**
     * Returns {minLat, maxLat, minLng, maxLng}; for an array with no usable points, the starting
     * sentinels come back unchanged.
     */
    private static double[] bounds(JSONArray pts) {
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (int i = 0; i < pts.length(); i++) {
            JSONArray p = pts.optJSONArray(i);
            if (p == null || p.length() < 2) {
                continue;
            }
            minLat = Math.min(minLat, p.optDouble(0));
            maxLat = Math.max(maxLat, p.optDouble(0));
            minLng = Math.min(minLng, p.optDouble(1));
            maxLng = Math.max(maxLng, p.optDouble(1));
        }
        return new double[]{minLat, maxLat, minLng, maxLng};
    }

    // ---- paint + text helpers ----

    private static Paint fillP(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        return p;
    }

    private static Paint stroke(int color, float w) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(w);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        return p;
    }

    /**
     * The size is used directly as text size in canvas units, which are dp here because of the
     * canvas scale.
     */
    private static Paint label(Typeface face, int color, float sp, boolean bold, Paint.Align align) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setTextSize(sp);
        p.setTextAlign(align);
        p.setTypeface(Typeface.create(face, bold ? Typeface.BOLD : Typeface.NORMAL));
        return p;
    }

    private static void dot(Canvas g, float cx, float cy, float r, int color) {
        g.drawCircle(cx, cy, r, fillP(color));
        // A white ring of at least 0.9 dp keeps the start and finish dots visible over the trace.
        g.drawCircle(cx, cy, r, stroke(0xFFFFFFFF, Math.max(0.9f, r * 0.3f)));
    }

    /**
     * Cuts one character at a time until the text plus "…" fits; at least one character is always
     * kept, so very narrow widths can still overflow.
     */
    private static String fit(String text, float maxPx, Paint paint) {
        if (paint.measureText(text) <= maxPx) {
            return text;
        }
        int len = text.length();
        while (len > 1 && paint.measureText(text.substring(0, len) + "…") > maxPx) {
            len--;
        }
        return text.substring(0, len).trim() + "…";
    }

    /**
     * Wraps greedily on single spaces; a word wider than maxPx still gets its own line, since a
     * line is only closed when it already has content.
     */
    private static List<String> wrap(String text, float maxPx, Paint paint) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (paint.measureText(candidate) > maxPx && line.length() > 0) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * Rounds to a whole number and formats it with the locale's grouping.
     */
    private static String num(double v) {
        return NumberFormat.getIntegerInstance(ES).format(Math.round(v));
    }

    private static String plain(double km) {
        // Values within 0.05 of a whole number are shown without decimals, e.g. 5.02 gives "5";
        // others keep one decimal, e.g. 5.26 gives 5.3 in the ES locale's format.
        return Math.abs(km - Math.round(km)) < 0.05
                ? String.valueOf(Math.round(km))
                : String.format(ES, "%.1f", km);
    }

    private static String pace(double minPerKm) {
        // Pace is shown as m:ss, e.g. 5.5 min/km gives 330 s, shown as "5:30". Results of zero
        // seconds or over 5999 (99:59) show a dash.
        int seconds = (int) Math.round(minPerKm * 60);
        return seconds > 0 && seconds <= 5999
                ? (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60)
                : "—";
    }

    /**
     * Counts whole days from isoDay to todayIso using only the first ten characters of each. An
     * empty or short todayIso falls back to the device's current date. Rounding the millisecond
     * difference absorbs 23- or 25-hour days. Any parse or length failure returns -1.
     */
    private static long days(String isoDay, String todayIso) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            Date then = f.parse(isoDay.substring(0, 10));
            Date now = f.parse(todayIso != null && todayIso.length() >= 10
                    ? todayIso.substring(0, 10) : f.format(new Date()));
            return Math.round((now.getTime() - then.getTime()) / 86_400_000d);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Negative, unreadable or week-old and older distances fall through to a short day-month date;
     * when isoDay itself can't be parsed, the result is empty.
     */
    private static String relDay(String isoDay, String todayIso) {
        long d = days(isoDay, todayIso);
        if (d == 0) {
            return "Hoy";
        }
        if (d == 1) {
            return "Ayer";
        }
        if (d > 1 && d < 7) {
            return "Hace " + d + " días";
        }
        try {
            return new SimpleDateFormat("d MMM", ES).format(
                    new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(isoDay.substring(0, 10)));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Converts dp to pixels for the RemoteViews setters that take pixel sizes.
     */
    private static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }
}
