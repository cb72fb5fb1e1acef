/*
 * Renders the home-screen widget panels (calories and macros, steps, water, sleep and a monthly
 * consistency map) into ARGB bitmaps, and builds a spoken description of the same data. The main
 * draw overload stores the theme in a per-thread slot and rebuilds the per-thread
 * tint-to-gradient-end map from it. It then picks a detail tier from the dp size and dispatches on
 * the panel type. Every drawing helper reads colours through palette() and gradients through
 * gradientEnd(), so both must be set on the calling thread before any helper runs. Bitmaps from
 * draw and meter share one access-ordered cache, guarded by synchronising on it, and all layout is
 * in dp units on a canvas pre-scaled to the bitmap's pixel size.
 */
package com.renrivio.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dibuja los paneles de los widgets (macros, pasos, agua, sueño y consistencia) en bitmaps,
 * con más o menos detalle según el tamaño (MICRO, SMALL, MEDIUM, LARGE) y una caché de
 * resultados ya dibujados.
 */
final class WidgetCharts {
  /**
   * Typeface used by every label Paint. It stays the system sans serif until font(Context)
   * replaces it for the whole process.
   */
  private static Typeface inter = Typeface.SANS_SERIF;

  private WidgetCharts() {}

  /**
   * Loads the bundled face into the shared typeface. The cache key does not include the font, so
   * bitmaps drawn before this call stay cached with the fallback face.
   */
  static void font(Context context) {
    inter = context.getResources().getFont(R.font.inter);
  }

  // Colores base del tema oscuro.
  static final int PANEL = 0xFF15171E;
  static final int TRACK = 0xFF2E2E33;
  static final int INK = 0xFFEDEDED;
  static final int DIM = 0xFFA4A4A5;
  static final int CARB = 0xFF22C55E;
  static final int PROT = 0xFFB56FF8;
  static final int FAT = 0xFF4F8FF7;
  static final int OVER = 0xFFF16060;
  /**
   * Upper bound on pixels per dp; draw and meter never scale by more than this.
   */
  static final float DENSITY = 2.0f;
  /**
   * Longest bitmap side, in pixels, that the scale choice aims for. The floor of scale 1 in draw
   * can let a larger side through.
   */
  static final int MAX_SIDE = 560;
  /**
   * Pixel-count cap used only by draw, applied through the square root of MAX_AREA / (w*h).
   */
  private static final int MAX_AREA = 190400;

  // Mezcla opaca de `color` sobre `over` en la proporción `amount`.
  static int solid(int color, float amount, int over) {
    // amount is clamped to 0..1, and each channel is over*(1-k)+color*k, rounded. With k 0.25, a
    // channel of 200 over 0 gives 50. The alpha of both inputs is ignored and the result is always
    // opaque.
    float k = Math.max(0f, Math.min(1f, amount));
    int r = Math.round(((over >> 16) & 255) * (1f - k) + ((color >> 16) & 255) * k);
    int g = Math.round(((over >> 8) & 255) * (1f - k) + ((color >> 8) & 255) * k);
    int b = Math.round((over & 255) * (1f - k) + (color & 255) * k);
    return 0xFF000000 | (r << 16) | (g << 8) | b;
  }

  /**
   * Shortcut with font scale 1, no bleed and the default theme supplied by the seven-argument
   * overload.
   */
  static Bitmap draw(JSONObject data, int type, int dpW, int dpH, int tint) {
    return draw(data, type, dpW, dpH, tint, 1f, false);
  }

  // Tema de color por hilo; se fija en cada draw.
  private static final ThreadLocal<WidgetTheme> THEME =
      ThreadLocal.withInitial(() -> new WidgetTheme("noir"));
  /** Tema activo del hilo. */
  private static WidgetTheme palette() {
    // A thread that has never set a theme gets the one created by withInitial.
    return THEME.get();
  }

  /**
   * Sets both per-thread values that drawing reads. meter reads palette() but never sets it, so
   * this is how a caller chooses meter's theme.
   */
  static void theme(WidgetTheme theme) {
    THEME.set(theme);
    gradients(theme);
  }

  // Color final del degradado para cada tinte del tema. Sin entrada = color sólido.
  private static final ThreadLocal<HashMap<Integer, Integer>> GRAD =
      ThreadLocal.withInitial(HashMap::new);

  private static void gradients(WidgetTheme theme) {
    // The map is rebuilt from scratch so ends from a previous theme never linger. Only type
    // indices 0..11 are scanned, and a tint whose end equals its start is left out so it paints
    // solid. Because the map is keyed by colour, two types sharing a tint share one end, and the
    // higher index wins.
    HashMap<Integer, Integer> map = GRAD.get();
    map.clear();
    for (int type = 0; type < 12; type++) {
      if (theme.tint(type) != theme.tintEnd(type)) map.put(theme.tint(type), theme.tintEnd(type));
    }
  }

  /** Caché LRU acotada de bitmaps ya dibujados. */
  private static final LinkedHashMap<String, Bitmap> CACHE =
      new LinkedHashMap<String, Bitmap>(24, 0.75f, true);
  /**
   * Eviction removes keys from the front until at most 16 remain. The constructor's true argument
   * makes get move an entry to the back, so the front is always the least recently used. 24 is
   * only the initial table size.
   */
  private static final int CACHE_MAX = 16;

  /** Color final del degradado de `color`, o null si se pinta sólido. */
  private static Integer gradientEnd(int color) {
    return GRAD.get().get(color);
  }

  /** Aplica al paint un degradado lineal de (x0,y0) a (x1,y1) si el color tiene color final. */
  private static Paint shade(Paint p, int color, float x0, float y0, float x1, float y1) {
    Integer end = gradientEnd(color);
    // The gradient is applied only when the theme gave this colour an end and the vector has
    // non-zero length. A zero-length gradient would have no direction.
    if (end != null && (x0 != x1 || y0 != y1))
      p.setShader(new LinearGradient(x0, y0, x1, y1, color, end, Shader.TileMode.CLAMP));
    return p;
  }

  /** Mapa mensual de consistencia, dibujado por WidgetMonth. */
  private static void consistency(Canvas c, JSONObject data, int w, int h, int tint, float fs) {
    // Missing data still reaches WidgetMonth. The fourth argument says whether a day list exists,
    // and the date is empty when data is null.
    JSONObject panel = data == null ? null : data.optJSONObject("consistency");
    JSONArray days = panel == null ? null : panel.optJSONArray("days");
    WidgetMonth.paint(c, days, data == null ? "" : data.optString("date"), days != null,
        w, h, tint, fs, palette());
  }

  // Columna de estadísticas de consistencia: días por semana, racha de semanas y cumplimiento.
  private static void consistencyStats(Canvas c, JSONArray days, float x, float y,
      float w, float h, int tint, float fs) {
    WidgetTheme theme = palette();
    // Only non-null days not flagged future are counted. Level 2 or more is trained, level 1 is a
    // rest, and any other level only adds to counted.
    int trained = 0, rests = 0, counted = 0;
    for (int i = 0; i < days.length(); i++) {
      JSONObject day = days.optJSONObject(i);
      if (day == null || day.optBoolean("future")) continue;
      counted++;
      int kind = day.optInt("level");
      if (kind >= 2) trained++; else if (kind == 1) rests++;
    }
    // Racha de semanas consecutivas con al menos 1 día entrenado (desde la última hacia atrás).
    int streakWeeks = 0;
    int week = 0;
    // Walks backward in blocks of seven from the end of the list; the oldest block is shorter when
    // the length is not a multiple of seven. An untrained block is skipped only when it is the
    // newest (week 0), and any later one stops the count. Example, newest first: empty, trained,
    // trained, empty gives 2.
    for (int end = days.length(); end > 0;) {
      boolean worked = false;
      for (int i = Math.max(0, end - 7); i < end; i++) {
        JSONObject day = days.optJSONObject(i);
        if (day != null && !day.optBoolean("future") && day.optInt("level") >= 2) {
          worked = true;
          break;
        }
      }
      if (!worked) {
        if (week > 0) break; // la racha termina aquí
        // La semana en curso sin entrenamiento se tolera al inicio.
      } else {
        streakWeeks++;
      }
      end -= 7;
      week++;
    }
    List<String[]> items = new ArrayList<>();
    // El ritmo semanal solo se muestra con al menos dos semanas registradas.
    if (counted >= 14) items.add(new String[]{plain(trained / (counted / 7.0)), "días/sem"});
    items.add(new String[]{String.valueOf(streakWeeks),
        streakWeeks == 1 ? "semana seguida" : "sem. seguidas"});
    // Compliance ignores levels other than trained and rest. Example: 9 trained and 3 rests give
    // 75 %. With fewer than four such days the row is left out.
    if (trained + rests >= 4)
      items.add(new String[]{Math.round(trained * 100.0 / (trained + rests)) + " %", "cumplido"});
    // Rows split the height evenly. items always holds the streak row, so the division never sees
    // zero. The value size is 58 % of a row, at least 9.5 and at most 12.5*fs.
    float row = h / items.size();
    float valueSize = Math.min(12.5f * fs, Math.max(9.5f, row * 0.58f));
    for (int i = 0; i < items.size(); i++) {
      // The baseline is the row centre plus 0.36 of the text size, which roughly centres the
      // glyphs vertically. The same 0.36 factor centres text throughout this class.
      float cy = y + i * row + row / 2f + valueSize * 0.36f;
      Paint value = label(i == 0 ? tint : theme.ink, valueSize, true, Paint.Align.LEFT);
      String v = items.get(i)[0];
      c.drawText(v, x, cy, value);
      float gap = value.measureText(v) + 4f;
      float room = x + w - (x + gap);
      if (room >= 18f) // sin espacio para la unidad, solo el valor
        c.drawText(cut(items.get(i)[1], room, valueSize * 0.84f, false), x + gap, cy,
            label(theme.dim, valueSize * 0.84f, false, Paint.Align.LEFT));
    }
  }

  // Leyenda compacta: cuadrito del tono escalonado + etiqueta del nivel (Menos…Más).
  private static void legendRow(Canvas c, float w, float h, float fs,
      int[] swatches, String[] labels) {
    WidgetTheme theme = palette();
    // The full row width is, for each label, a square, a 4-unit gap and the text, plus 10 between
    // entries. swatches needs at least as many entries as labels.
    float sz = 9f * fs, sq = 8f, gap1 = 4f, gap2 = 10f;
    Paint p = label(theme.dim, sz, false, Paint.Align.LEFT);
    float total = 0;
    for (String s : labels) total += sq + gap1 + p.measureText(s);
    total += gap2 * (labels.length - 1);
    float y = h - 2f;
    // top centres the 8-unit square on the text's approximate cap height (0.72 of the size), above
    // a baseline two units from the bottom.
    float top = y - sz * 0.72f - (sq - sz * 0.72f) / 2f;
    // When the full row fits it is centred and drawn; otherwise the fallback below draws every
    // swatch between only the two end words, also centred.
    if (total <= w) {
      float x = (w - total) / 2f;
      for (int i = 0; i < labels.length; i++) {
        c.drawRoundRect(new RectF(x, top, x + sq, top + sq), 2f, 2f,
            fill(swatches[i]));
        x += sq + gap1;
        c.drawText(labels[i], x, y, p);
        x += p.measureText(labels[i]) + gap2;
      }
      return;
    }
    // Sin espacio para las etiquetas, queda la escala Menos…Más.
    String lowLabel = "Menos", highLabel = "Más";
    float seg = 8f, gap = 2f;
    float scaleWidth = p.measureText(lowLabel) + 4f + swatches.length * (seg + gap)
        + 2f + p.measureText(highLabel);
    float x = (w - scaleWidth) / 2f;
    c.drawText(lowLabel, x, y, p);
    x += p.measureText(lowLabel) + 4f;
    for (int sw : swatches) {
      c.drawRoundRect(new RectF(x, top, x + seg, top + seg), 2f, 2f, fill(sw));
      x += seg + gap;
    }
    c.drawText(highLabel, x + 2f, y, p);
  }

  static Bitmap draw(JSONObject data, int type, int dpW, int dpH, int tint,
                                 float fs, boolean bleed) {
    // Same as the eight-argument form, using the default theme.
    return draw(data, type, dpW, dpH, tint, fs, bleed, new WidgetTheme("noir"));
  }

  static Bitmap draw(JSONObject data, int type, int dpW, int dpH, int tint,
                                 float fs, boolean bleed, WidgetTheme theme) {
    // Both per-thread values must be set before signature or any helper runs. Later calls on this
    // thread, meter included, keep seeing this theme.
    THEME.set(theme);
    gradients(theme);
    // The size has a minimum of 24 by 16 dp and the font scale is clamped to 1..1.3, so an
    // out-of-range request shares a cache entry with its clamped form.
    int w = Math.max(24, dpW);
    int h = Math.max(16, dpH);
    fs = Math.max(1f, Math.min(1.3f, fs));
    // The key holds everything that changes the pixels: theme name, type, clamped size, tint, font
    // scale in tenths (1.25 becomes 13), the bleed flag and a digest of the panel data.
    String key = theme.name + "|" + type + "|" + w + "x" + h + "|" + tint + "|"
        + Math.round(fs * 10f) + (bleed ? "|b" : "") + "|" + signature(data, type);
    synchronized (CACHE) {
      // A hit returns the same Bitmap instance to every caller. A recycled bitmap counts as a miss
      // and is redrawn.
      Bitmap memo = CACHE.get(key);
      if (memo != null && !memo.isRecycled()) return memo;
    }
    // Example for 300 by 200 dp: 560/300 gives 1.87, the area cap sqrt(190400/60000) gives 1.78,
    // so the bitmap is 534 by 356 px. Small widgets stop at DENSITY 2, and the floor of 1 keeps at
    // least one pixel per dp.
    float scale = Math.min(DENSITY, (float) MAX_SIDE / Math.max(w, h));
    // Tope de área del bitmap: como mucho MAX_AREA píxeles, sin bajar de escala 1.
    scale = Math.max(1f, Math.min(scale, (float) Math.sqrt(MAX_AREA / (double) (w * h))));
    Bitmap bmp = Bitmap.createBitmap(Math.max(1, Math.round(w * scale)),
        Math.max(1, Math.round(h * scale)), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    // From here on, all drawing uses dp coordinates 0..w and 0..h.
    c.scale(scale, scale);
    int tier = tier(w, h);
    try {
      // Only types 1, 3, 4, 5 and 9 have panels. Any other type yields a blank transparent bitmap,
      // which is still cached.
      switch (type) {
        case 1: macros(c, data, w, h, tier, tint, fs); break;
        case 3: series(c, data, "steps", w, h, tier, tint, fs, false); break;
        case 4: water(c, data, w, h, tier, tint, fs); break;
        case 5: series(c, data, "sleep", w, h, tier, tint, fs, true); break;
        case 9: consistency(c, data, w, h, tint, fs); break;
        default: break;
      }
    } catch (Exception ignored) {} // un panel con datos inválidos no debe romper el widget
    // If a panel throws part way, whatever was drawn up to that point is cached like a finished
    // bitmap.
    synchronized (CACHE) {
      CACHE.put(key, bmp);
      // Evicted bitmaps are only dropped from the map, not recycled, because callers may still
      // hold them.
      while (CACHE.size() > CACHE_MAX) {
        Iterator<String> it = CACHE.keySet().iterator();
        it.next();
        it.remove();
      }
    }
    return bmp;
  }

  static final int MICRO = 0, SMALL = 1, MEDIUM = 2, LARGE = 3;

  // Nivel de detalle según el tamaño del widget.
  private static int tier(int w, int h) {
    // Either dimension can lower the tier. Example: 300 by 50 dp is SMALL because of its height,
    // and LARGE needs at least 235 wide and 100 high.
    if (w < 96 || h < 40) return MICRO;
    if (w < 150 || h < 58) return SMALL;
    if (w < 235 || h < 100) return MEDIUM;
    return LARGE;
  }

  // Firma de los datos del panel para la clave de caché.
  private static String signature(JSONObject data, int type) {
    // Types other than 1, 3, 4 and 5 read the consistency panel, matching draw's type 9. The
    // digest combines three top-level fields with the length and String hash of the panel's JSON
    // text, so edits to the panel change the key.
    if (data == null) return "none";
    String panelKey = type == 1 ? "macros" : type == 3 ? "steps"
        : type == 4 ? "water" : type == 5 ? "sleep" : "consistency";
    Object panel = data.opt(panelKey);
    String body = panel == null ? "-" : panel.toString();
    return data.optLong("generated_at") + "/" + data.optInt("pending_actions") + "/"
        + data.optString("_widget_status") + "/" + body.length() + "#" + body.hashCode();
  }

  // ── Calorías + macros ───────────────────────────────────────────────────

  private static void macros(Canvas c, JSONObject data, int w, int h, int tier, int tint,
      float fs) {
    // Entry 0 of the list is the calorie row, and entries 1 to 3 are macros matched by position to
    // the protein, carbs and fat colours. Further entries are ignored, and a null entry is
    // skipped, which moves later macros onto earlier colours.
    JSONArray list = data == null ? null : data.optJSONArray("macros");
    JSONObject kcal = list == null ? null : list.optJSONObject(0);
    double cur = kcal == null ? 0 : Math.max(0, kcal.optDouble("cur", 0));
    double max = kcal == null ? 0 : Math.max(0, kcal.optDouble("max", 0));
    int[] color = {palette().protein, palette().carbs, palette().fat};
    List<JSONObject> macros = new ArrayList<>();
    for (int i = 1; list != null && i < Math.min(4, list.length()); i++)
      if (list.optJSONObject(i) != null) macros.add(list.optJSONObject(i));
    int n = macros.size();
    String center = pct(cur, max);

    // Solo hay calorías: gauge centrado; si ni el círculo mínimo cabe, una barra simple.
    if (n == 0) {
      // The diameter is the shorter side minus 2, capped at 150. With an empty macro list, gauge
      // draws one calorie arc in the tint.
      float d = Math.min(Math.min(w, h) - 2, 150);
      if (d >= 30f) gauge(c, w / 2f, h / 2f, d, cur, max, macros, color, tint, center);
      else {
        float bh = Math.min(16f, Math.max(7f, h * 0.30f));
        bar(c, 0, (h - bh) / 2f, w, bh, cur, max, tint);
      }
      return;
    }
    float gauge;
    // Heights of 54 or more that are narrow (<150), wide (176+) or tall (76+) take the circle
    // layouts. Example: 160 by 60 falls through to the compact gauge and legend at the end.
    if (h >= 54 && (w < 150 || w >= 176 || h >= 76)) {
      if (w < 176) {
        // Círculo de calorías y, debajo, una fila con la inicial y los gramos de cada macro.
        float cell = h >= 96 ? Math.min(fs * 30f, 34f) : 0f;
        gauge = Math.min(Math.min(w - 2, 150), h - cell - (cell > 0 ? 4 : 0));
        if (gauge < 30f) {
          lanes(c, kcal, macros, color, w, h, tint);
          return;
        }
        // Centrar el círculo en el área que deja la fila inferior.
        float avail = cell > 0 ? h - cell - 4 : h;
        float cy = (avail - gauge) / 2f;
        gauge(c, w / 2f, cy + gauge / 2f, gauge, cur, max, macros, color, tint, center);
        if (cell > 0) {
          float ry = cy + gauge + 4f;
          // Each macro gets a column w/n wide. When the full cur/max text is wider than the column
          // minus 3, it falls back to the current grams alone, and cut trims anything that still
          // does not fit.
          float lab = Math.min(10.5f * fs, 11.5f), e = (float) w / n;
          for (int i = 0; i < n; i++) {
            JSONObject m = macros.get(i);
            float mx = (i + 0.5f) * e;
            String g = grams(m);
            Paint gp = label(over(m) ? OVER : palette().ink, lab, true, Paint.Align.CENTER);
            if (gp.measureText(g) > e - 3f) g = Math.round(m.optDouble("cur", 0)) + "g";
            c.drawText(initial(m.optString("label")), mx, ry + lab,
                label(color[i], lab, true, Paint.Align.CENTER));
            c.drawText(cut(g, e - 3f, lab - 1.5f, false),
                mx, ry + lab * 2.15f, label(palette().dim, lab - 1.5f, false, Paint.Align.CENTER));
          }
        }
        return;
      }
      // Ancho: gauge a la izquierda y leyenda detallada a la derecha.
      gauge = Math.min(Math.min(h - 2, w * 0.46f), 160f);
      gauge(c, gauge / 2f + 1f, h / 2f, gauge, cur, max, macros, color, tint, center);
      legend(c, macros, color, gauge + 14f, w, h, fs, true);
      return;
    }
    // Bajo o de ancho intermedio: gauge pequeño y leyenda compacta; sin sitio, barras.
    gauge = Math.min(h - 1, 64);
    if (gauge < 28f) {
      lanes(c, kcal, macros, color, w, h, tint);
      return;
    }
    float cx = gauge / 2f + 2f, cy = h / 2f;
    gauge(c, cx, cy, gauge, cur, max, macros, color, tint, center);
    legend(c, macros, color, gauge + 12f, w, h, fs, false);
  }

  /**
   * Leyenda de macros a la derecha del gauge: punto de color, nombre y gramos. En modo
   * detallado, con filas altas, añade el porcentaje y una barra por macro.
   */
  private static void legend(Canvas c, List<JSONObject> m, int[] color,
      float l, int w, int h, float fs, boolean detailed) {
    // Nothing is drawn when there are no macros or less than 40 units remain right of l. Rows are
    // at most 44 high and the block is centred vertically. Example at h 120 with 3 macros: rowH is
    // 40, top is 0, and the detailed label size is min(11.5*fs, 13.6).
    int n = m.size();
    float lw = w - l;
    if (n == 0 || lw < 40f) return;
    float rowH = Math.min((float) h / n, 44f);
    float top = (h - rowH * n) / 2f;
    // El modo detallado necesita filas de al menos 25 de alto.
    boolean twoLines = detailed && rowH >= 25f;
    float lab = Math.min(11.5f * fs, Math.max(8f, rowH * (twoLines ? 0.34f : 0.46f)));
    for (int i = 0; i < n; i++) {
      JSONObject r = m.get(i);
      double cur = r.optDouble("cur", 0), max = r.optDouble("max", 0);
      float base = top + rowH * i + rowH / 2f;
      // Punto con el color del macro.
      float dot = Math.max(3f, lab * 0.36f);
      // In two-line mode the dot sits on the first line, 0.55 of the label size above the row
      // centre.
      c.drawCircle(l + dot, twoLines ? base - lab * 0.55f : base,
          dot, fill(color[i]));
      float tx = l + dot * 2 + 6f, tw = w - tx;
      if (twoLines) {
        // Nombre y porcentaje; debajo, barra y gramos.
        float row1 = base - lab * 0.55f;
        c.drawText(cut(r.optString("label"), tw * 0.62f, lab, true),
            tx, row1 + lab * 0.36f, label(palette().ink, lab, true, Paint.Align.LEFT));
        // The name gets 62 % of the text width and the percentage 36 %, so the two never meet.
        String pct = cut(pct(cur, max), tw * 0.36f, lab, true);
        c.drawText(pct, w, row1 + lab * 0.36f,
            label(over(r) ? OVER : color[i], lab, true, Paint.Align.RIGHT));
        // The bar is 3 to 5 high and sits 3.5 below the first baseline. The grams line falls one
        // label size below the bar.
        float barH = Math.max(3f, Math.min(5f, rowH * 0.12f));
        float barY = row1 + lab * 0.36f + 3.5f;
        bar(c, tx, barY, tw, barH, cur, max, color[i]);
        c.drawText(cut(grams(r), tw, lab - 1f, false),
            tx, barY + barH + lab, label(over(r) ? OVER : palette().dim, lab - 1f, false,
                Paint.Align.LEFT));
        continue;
      }
      c.drawText(cut(r.optString("label"), tw * 0.50f, lab, true),
          tx, base + lab * 0.36f, label(palette().ink, lab, true, Paint.Align.LEFT));
      c.drawText(cut(grams(r), tw * 0.48f, lab, false), w, base + lab * 0.36f, // anclado al borde derecho
          label(over(r) ? OVER : palette().dim, lab, false, Paint.Align.RIGHT));
    }
  }

  private static void gauge(Canvas c, float cx, float cy, float d, double cal, double target,
      List<JSONObject> macros, int[] color, int tint, String center) {
    // Below a diameter of 18 nothing is drawn. The stroke is 10.5 % of the diameter with a floor
    // of 3, and r is measured to the stroke centre.
    if (d < 18f) return;
    // Anillo de 270° segmentado: un arco por macro (o uno con las calorías si no hay macros),
    // en rojo al pasar la meta.
    float stroke = Math.max(3f, d * 0.105f);
    float r = (d - stroke) / 2f;
    RectF ring = new RectF(cx - r, cy - r, cx + r, cy + r);
    int na = Math.max(1, macros.size());
    // Los extremos redondeados sobresalen medio grosor: cada segmento se retrae esos grados
    // por ambos lados.
    float cap = (float) Math.toDegrees((stroke * 0.5f) / r);
    // Example for d 100 with three macros: stroke 10.5, r 44.75, cap ≈ 6.72°, span ≈ 20.44° and
    // sweep ≈ 76.37°, so each visible arc is about 62.9° long and the first starts at 141.7°.
    // Canvas angles run clockwise from the x axis, so the 270° opening faces down. A single arc
    // gets no gap.
    float span = na == 1 ? 0 : cap * 2f + 7f;
    float sweep = (270f - span * (na - 1)) / na;
    for (int i = 0; i < na; i++) {
      // With no macros, the single arc shows calories against the target in the tint.
      int col = macros.isEmpty() ? tint : color[Math.min(i, color.length - 1)];
      double cur = macros.isEmpty() ? cal : macros.get(i).optDouble("cur", 0);
      double max = macros.isEmpty() ? target : macros.get(i).optDouble("max", 0);
      float start = 135f + i * (sweep + span) + cap;
      float len = Math.max(1f, sweep - cap * 2f);
      c.drawArc(ring, start, len, false, // pista atenuada (26 %)
          stroke(solid(col, 0.26f, palette().track), stroke));
      // A segment with no positive value or target keeps only its track.
      if (max <= 0 || cur <= 0) continue;
      double fr = cur / max;
      // The fill is at least 0.5° so a tiny value still shows, and it never exceeds the segment
      // length. Above 102 % of max it turns to OVER.
      c.drawArc(ring, start, (float) Math.max(0.5, len * Math.min(1, fr)),
          false, stroke(fr > 1.02 ? OVER : col, stroke)); // sobrecarga → excedido (rojo)
    }
    // Centro: disco tenue con el porcentaje de calorías.
    float hole = r - stroke / 2f - Math.max(3f, d * 0.05f);
    if (hole >= 9f) {
      boolean hot = target > 0 && cal > target;
      c.drawCircle(cx, cy, hole, fill(solid(tint, 0.20f, palette().panel)));
      if (center != null && !center.isEmpty()) {
        float tn = Math.min(hole * 0.72f, 26f);
        Paint tp = label(hot ? OVER : tint, tn, true, Paint.Align.CENTER);
        // The text starts at 72 % of the hole radius (at most 26). It shrinks in half-unit steps
        // until it is narrower than 1.7 radii or reaches 6.5.
        while (tn > 6.5f && tp.measureText(center) > hole * 1.7f)
          tp = label(hot ? OVER : tint, tn -= 0.5f, true, Paint.Align.CENTER);
        c.drawText(center, cx, cy + tn * 0.36f, tp);
      }
    }
  }

  private static void ring(Canvas c, float cx, float cy, float d, double value, double target, int color,
      String center, boolean heavy) {
    // Full-circle meter. The box is inset by half a stroke so the stroke stays within d. heavy
    // gives a thinner ring, a larger text cap and ink text. The centre text shrinks like gauge's
    // until it fits the interior or reaches 6.5.
    if (d < 8f) return;
    float stroke = Math.max(2.4f, d * (heavy ? 0.125f : 0.150f));
    RectF box = new RectF(cx - d / 2f + stroke / 2f, cy - d / 2f + stroke / 2f, cx + d / 2f - stroke / 2f,
        cy + d / 2f - stroke / 2f);
    arc(c, box, value, target, color, stroke);
    float interior = d - stroke * 2f - 3f;
    if (center == null || center.isEmpty() || interior < 11f) return;
    boolean hot = target > 0 && value > target;
    int centerColor = hot ? OVER : (heavy ? palette().ink : color);
    float size = Math.min(d * (heavy ? 0.30f : 0.46f), heavy ? 20f : 13f);
    Paint lp = label(centerColor, size, true, Paint.Align.CENTER);
    for (; size > 6.5f && lp.measureText(center) > interior; lp = label(centerColor, size -= 0.5f, true, Paint.Align.CENTER));
    c.drawText(center, cx, cy + size * 0.36f, lp);
  }

  private static void lanes(Canvas c, JSONObject calories, List<JSONObject> macros, int[] color, int w, int h, int tint) {
    // Draws one horizontal bar per row: calories first in the tint when present, then the macros
    // in their colours. Each lane is h/n high, and its bar is 3 to 9 high and centred in the lane.
    int n = macros.size() + (calories == null ? 0 : 1);
    if (n == 0) return;
    float lane = (float) h / n, bh = Math.max(3f, Math.min(lane * 0.52f, 9f));
    for (int i = 0; i < n; i++) {
      JSONObject row = i == 0 && calories != null ? calories : macros.get(i - (calories == null ? 0 : 1));
      int col = i == 0 && calories != null ? tint : color[Math.min(color.length - 1, i - (calories == null ? 0 : 1))];
      bar(c, 0, lane * (i + 0.5f) - bh / 2f, w, bh, Math.max(0, row.optDouble("cur", 0)), Math.max(0, row.optDouble("max", 0)), col);
    }
  }

  private static String pct(double value, double target) {
    // Returns a rounded percentage, e.g. 1850 of 2000 gives 93%. A non-positive target shows a
    // dash instead of dividing.
    return target > 0 ? Math.round(100.0 * value / target) + "%" : "—";
  }

  private static boolean over(JSONObject row) {
    // True only when max is positive and cur is strictly above it.
    return row.optDouble("max", 0) > 0 && row.optDouble("cur", 0) > row.optDouble("max", 0);
  }

  private static String grams(JSONObject row) {
    // Rounded, grouped cur and max followed by the unit, which defaults to g, e.g. "45/120 g".
    return num(row.optDouble("cur", 0)) + "/" + num(row.optDouble("max", 0)) + " " + row.optString("unit", "g");
  }

  /**
   * Barra de progreso plana para las fichas, o segmentada cuando `segments` va de 2 a 12.
   */
  static Bitmap meter(int dpW, int dpH, double cur, double max, int tint, int segments) {
    // The size is at least 8 by 3 dp. The key rounds cur and max, so values that round alike share
    // a bitmap. Unlike draw, meter uses the theme already set on this thread and has no area cap
    // or scale floor.
    int w = Math.max(8, dpW), h = Math.max(3, dpH);
    String key = "meter|" + palette().name + "|" + w + "x" + h + "|" + tint + "|" + Math.round(cur) + "/" + Math.round(max) + "|" + segments;
    synchronized (CACHE) {
      Bitmap memo = CACHE.get(key);
      if (memo != null && !memo.isRecycled()) return memo;
    }
    float scale = Math.min(DENSITY, (float) MAX_SIDE / Math.max(w, h));
    Bitmap bmp = Bitmap.createBitmap(Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    c.scale(scale, scale);
    float rr = h / 2f;
    boolean hot = max > 0 && cur > max;
    // Here cur is the number of lit segments and max is ignored, e.g. 5 segments with cur 3.4
    // light three. The gap is 1.2 % of the width, clamped to 1.5..4. Lit segments share one
    // gradient across the full width, so each shows its own slice of it.
    if (segments >= 2 && segments <= 12) {
      // Segmentada: barras sólidas con hueco
      float dot = Math.max(1.5f, Math.min(4f, w * 0.012f));
      float segW = (w - dot * (segments - 1)) / segments;
      int filled = (int) Math.round(Math.max(0, Math.min(segments, cur)));
      for (int i = 0; i < segments; i++) {
        float x = i * (segW + dot);
        RectF seg = new RectF(x, 0, x + segW, h);
        c.drawRoundRect(seg, rr, rr, i < filled ? shade(fill(tint), tint, 0, 0, w, 0) : fill(palette().track));
      }
    } else {
      c.drawRoundRect(new RectF(0, 0, w, h), rr, rr, fill(palette().track));
      if (max > 0 && cur > 0) {
        // The fill is at least h wide so its rounded ends form a whole pill, and it is clipped to
        // w. Over the goal, a red cap of 12 % of the width (at least h) marks the right end.
        float fw = (float) Math.max(h, Math.min(1, cur / max) * w);
        c.drawRoundRect(new RectF(0, 0, Math.min(w, fw), h), rr, rr,
            shade(fill(tint), tint, 0, 0, Math.min(w, fw), 0));
      }
      if (hot) c.drawRoundRect(new RectF(w - Math.max(h, w * 0.12f), 0, w, h), rr, rr, fill(OVER));
    }
    synchronized (CACHE) {
      // Same eviction as in draw, on the same shared map.
      CACHE.put(key, bmp);
      while (CACHE.size() > CACHE_MAX) {
        Iterator<String> it = CACHE.keySet().iterator();
        it.next();
        it.remove();
      }
    }
    return bmp;
  }

  // ── Actividad: pasos / sueño (últimos 7 días) ───────────────────────────

  private static void series(Canvas c, JSONObject data, String key, int w, int h, int tier, int tint,
      float fs, boolean sleep) {
    JSONObject panel = data == null ? null : data.optJSONObject(key);
    JSONArray series = panel == null ? null : panel.optJSONArray("series");
    double target = panel == null ? 0 : Math.max(0, panel.optDouble("max", 0));
    int days = 0;
    for (int i = 0; series != null && i < series.length(); i++) {
      JSONObject item = series.optJSONObject(i);
      if (item != null && item.optBoolean("has_data")) days++;
    }

    // When no day is flagged has_data, a single bar shows the current value ("hours" for sleep,
    // "cur" otherwise) against the panel's max. The goal caption needs MEDIUM tier and 12*fs of
    // space below the bar.
    if (series == null || series.length() == 0 || days == 0) {
      double cur = panel == null ? 0
          : Math.max(0, panel.optDouble(sleep ? "hours" : "cur", 0));
      float bh = Math.min(16f, Math.max(7f, h * 0.30f));
      float by = (h - bh) / 2f;
      bar(c, 0, by, w, bh, cur, target, tint);
      if (tier >= MEDIUM && target > 0 && by + bh + 12f * fs <= h)
        c.drawText("Meta " + (sleep ? plain(target) + " h" : num(target)), w, by + bh + 10f * fs,
            label(palette().dim, 9f * fs, false, Paint.Align.RIGHT));
      return;
    }
    int n = series.length();

    // ── Geometría adaptativa: cada franja por su tier ────────────────────────
    float labelBand = tier >= SMALL && h >= 46 ? 11f * fs + 2f : 0f;
    String analysis = tier >= MEDIUM && h >= 84 ? analysis(panel, sleep) : null;
    float analysisBand = analysis == null || analysis.isEmpty() ? 0f : 11f * fs + 3f;
    float headBand = tier >= MEDIUM && h >= 64 ? 11f * fs : 0f; // valor de hoy arriba
    float plotTop = headBand, plotBottom = h - labelBand - analysisBand;
    if (plotBottom - plotTop < 16f) { // sin alto para las franjas, solo barras
      plotTop = 0; plotBottom = h; headBand = 0; analysisBand = 0; labelBand = 0; analysis = null;
    }

    double peak = 0;
    for (int i = 0; i < n; i++) {
      JSONObject item = series.optJSONObject(i);
      if (item != null && item.optBoolean("has_data"))
        peak = Math.max(peak, Math.max(0, item.optDouble("value", 0)));
    }
    // Adds 12 % headroom. Example: peak 10000 and target 8000 give an axis of 11200, so a day at
    // the goal fills 71 % of the plot. The floor of 1 keeps the division valid when every value is
    // 0.
    double axis = Math.max(Math.max(peak, target) * 1.12, 1);
    // The gap is 2.2 % of w, clamped to 1.5..5. n bars and n-1 gaps fill the width exactly.
    float gap = Math.max(1.5f, Math.min(5f, w * 0.022f));
    float barW = (w - gap * (n - 1)) / n;
    float rr = Math.min(barW / 2f, 3.5f);

    for (int i = 0; i < n; i++) {
      JSONObject item = series.optJSONObject(i);
      float x = i * (barW + gap);
      boolean missing = item == null || !item.optBoolean("has_data");
      if (missing) {
        // Sin registro: solo la pista, más tenue que la de un día registrado.
        c.drawRoundRect(new RectF(x, plotTop, x + barW, plotBottom), rr, rr,
            fill(solid(palette().track, 0.30f, palette().panel)));
        continue;
      }
      double value = Math.max(0, item.optDouble("value", 0));
      c.drawRoundRect(new RectF(x, plotTop, x + barW, plotBottom), rr, rr,
          fill(solid(palette().track, 0.44f, palette().panel)));
      float bh = (float) (Math.min(1, value / axis) * (plotBottom - plotTop));
      float top = plotBottom - bh;
      boolean last = i == n - 1;
      // The last entry is full tint. Earlier days are blended toward the panel colour: 77 % when
      // they met a positive target, 43 % otherwise.
      int bar = last ? tint
          : solid(tint, target > 0 && value >= target ? 0.77f : 0.43f, palette().panel);
      // A zero value still draws a 1.5-unit sliver. The gradient runs from the bar's top to the
      // baseline.
      float topRounded = Math.min(top, plotBottom - 1.5f);
      c.drawRoundRect(new RectF(x, topRounded, x + barW, plotBottom), rr, rr,
          shade(fill(bar), bar, x, topRounded, x, plotBottom));
      if (headBand > 0 && last) { // valor pintado arriba del día presente
        String head = sleep ? plain(value) + " h" : num(value);
        Paint hv = label(palette().ink, 9.5f * fs, true, Paint.Align.CENTER);
        float hw = hv.measureText(head) / 2f;
        // Centrar sobre su barra, acotado contra los márgenes si la cifra rebasa el ancho.
        c.drawText(head, Math.min(w - hw, Math.max(hw, x + barW / 2f)), headBand - 2f, hv);
      }
    }

    // Línea de meta discontinua.
    if (target > 0 && tier >= SMALL && target <= axis) {
      // Uses the same scale as the bars, so a bar that exactly meets the goal ends on the line.
      float ty = plotBottom - (float) (target / axis) * (plotBottom - plotTop);
      Paint rule = stroke(solid(palette().ink, 0.35f, palette().panel), 1.2f);
      rule.setPathEffect(new DashPathEffect(new float[]{4f, 3f}, 0));
      c.drawLine(0, ty, w, ty, rule);
      // The goal label goes just above the line when that leaves 10*fs below the head band.
      // Otherwise it goes just under the line, but never below the plot bottom.
      if (tier >= MEDIUM)
        c.drawText(sleep ? plain(target) + " h" : num(target), w,
            ty - 2.5f >= headBand + 10f * fs ? ty - 2.5f : Math.min(plotBottom - 1f, ty + 9.5f * fs),
            label(solid(palette().ink, 0.60f, palette().panel), 9f * fs, true, Paint.Align.RIGHT));
    }
    // Letters come from each entry's date, and today's is bold and tinted. An unparsable date
    // draws nothing.
    if (labelBand > 0) for (int i = 0; i < n; i++) {
      JSONObject item = series.optJSONObject(i);
      c.drawText(weekday(item == null ? "" : item.optString("date")),
          i * (barW + gap) + barW / 2f, h - analysisBand - 2f,
          label(i == n - 1 ? tint : palette().dim, 9f * fs, i == n - 1, Paint.Align.CENTER));
    }
    // The analysis line is truncated to the full width on the bottom edge.
    if (analysis != null && !analysis.isEmpty())
      c.drawText(cut(analysis, w, 9.5f * fs, false), 0, h - 2,
          label(palette().dim, 9.5f * fs, false, Paint.Align.LEFT));
  }

  // Texto de análisis semanal: el que trae el panel o, si falta, un resumen calculado aquí.
  private static String analysis(JSONObject panel, boolean sleep) {
    // A non-blank analysis string from the panel wins. Otherwise the summary needs days_recorded
    // above 0 and a numeric average. Example for sleep with average 7, 5 recorded, 3 at goal and
    // max 8: "Media 7 h · 3/5 noches en meta".
    if (panel == null) return "";
    String server = panel.optString("analysis", "").trim();
    if (!server.isEmpty()) return server;
    int recorded = panel.optInt("days_recorded", 0), goalDays = panel.optInt("days_goal", 0);
    double average = panel.optDouble("average", Double.NaN);
    if (recorded <= 0 || Double.isNaN(average))
      return sleep ? "Sin noches registradas esta semana" : "Sin días registrados esta semana";
    String avg = "Media " + (sleep ? plain(average) + " h" : num(average));
    // Without a goal, the count of recorded days replaces the in-goal ratio.
    if (panel.optDouble("max", 0) <= 0)
      return avg + " · " + recorded + (sleep ? " noches" : " días") + " con registro";
    String unit = sleep ? "noches" : "días";
    return avg + " · " + goalDays + "/" + recorded + " " + unit + " en meta";
  }

  // ── Agua ─────────────────────────────────────────────────────────────────

  private static void water(Canvas c, JSONObject data, int w, int h, int tier, int tint,
      float fs) {
    JSONObject panel = data == null ? null : data.optJSONObject("water");
    double cur = panel == null ? 0 : Math.max(0, panel.optDouble("cur", 0));
    double max = panel == null ? 0 : Math.max(0, panel.optDouble("max", 0));
    boolean pending = panel != null && panel.optBoolean("pending");
    double pct = max > 0 ? cur / max : 0;
    // Franja ancha y baja: tanque horizontal.
    if (w > h * 2.6f && h < 42) {
      tank(c, w, h, tier, tint, fs, cur, max, pct, pending);
      return;
    }
    // Con ancho suficiente y meta, columna de datos a la derecha del vaso.
    float sidebar = w >= 190 && max > 0 ? Math.min(160f,
        w * 0.50f) : 0;
    if (sidebar > 0) waterStats(c, panel, w - sidebar, sidebar, h, tint, fs, cur, max);
    glass(c, Math.round(w - sidebar - (sidebar > 0 ? 8 : 0)), h, Math.min(tier, sidebar > 0
        ? MEDIUM : tier), tint, fs, cur, max, pct, pending);
  }

  private static void splitLabel(Canvas c, String text, float cx, float cy, float size,
      boolean over, int waterColor, float split, float level, float w, float h, boolean horizontal) {
    // Over-goal text is red in both parts. On the water, text is dark on colours with relative
    // luminance above 0.4 and white on darker ones.
    int onEmpty = over ? OVER : palette().ink;
    int onWater = over ? OVER : luminance(waterColor) > 0.4 ? 0xFF06222A : 0xFFFFFFFF;
    // The same text is drawn twice under complementary clips, so each part contrasts with what is
    // behind it. horizontal splits at x = split; otherwise it splits at y = level.
    c.save(); // parte de la cifra sobre el vacío
    if (horizontal) c.clipRect(split, 0, w, h);
    else c.clipRect(0, 0, w, level);
    c.drawText(text, cx, cy, label(onEmpty, size, true, Paint.Align.CENTER)); c.restore();
    c.save(); // parte de la cifra sobre el agua
    if (horizontal) c.clipRect(0, 0, split, h);
    else c.clipRect(0, level, w, h);
    c.drawText(text, cx, cy, label(onWater, size, true, Paint.Align.CENTER)); c.restore();
  }

  private static double luminance(int color) {
    // sRGB relative luminance: each channel is linearised, then weighted 0.2126, 0.7152 and
    // 0.0722, giving 0..1.
    double[] ln = {((color >> 16) & 255) / 255.0, ((color >> 8) & 255) / 255.0, (color & 255) / 255.0};
    for (int i = 0; i < 3; i++) {
      ln[i] = ln[i] <= 0.03928 ? ln[i] / 12.92 : Math.pow((ln[i] + 0.055) / 1.055, 2.4);
    }
    return 0.2126 * ln[0] + 0.7152 * ln[1] + 0.0722 * ln[2];
  }

  private static void waterStats(Canvas c, JSONObject panel, float l, float lw, float h,
      int tint, float fs, double cur, double max) {
    WidgetTheme theme = palette();
    double left = Math.max(0, max - cur);
    List<Object[]> rows = new ArrayList<>();
    // The main row is 28 % of the height, clamped to 14..20*fs. The sub rows are 16 % of the
    // height, clamped to 10..10.5*fs.
    float mainSize = Math.min(20f * fs, Math.max(14f, h * 0.28f)), sub = Math.min(10.5f * fs, Math.max(10f, h * 0.16f));
    if (left <= 0) {
      rows.add(new Object[]{"Meta cumplida", 0.8f * mainSize, tint, true});
      if (cur > max) rows.add(new Object[]{"+" + num(cur - max) + " ml sobre " + num(max), sub, theme.dim, false});
    } else {
      // One cup counts as 250 ml, rounded up, e.g. 600 ml left gives 3 vasos.
      long cups = Math.round(Math.ceil(left / 250.0));
      rows.add(new Object[]{num(left) + " ml", mainSize, tint, true});
      rows.add(new Object[]{"faltan · ≈ " + cups + (cups == 1 ? " vaso" : " vasos"), sub, theme.dim, false});
      int now = panel == null ? -1 : panel.optInt("now_min", -1);
      // The defaults 420 and 1320 apply when the panel or the field is missing. A bed value not
      // after wake is moved 1440 later.
      int wake = panel == null ? 420 : panel.optInt("wake_min", 420), bed = panel == null ? 1320 : panel.optInt("bed_min", 1320);
      if (bed <= wake) bed += 1440;
      // A time before wake that still falls inside the shifted window moves to the next day.
      // Example: wake 600 and bed 120 become 600 and 1560, and now 60 becomes 1500. Any other time
      // before wake gets no pace row.
      if (now >= 0 && now < wake && now + 1440 <= bed) now += 1440;
      if (now >= 0 && now >= wake) {
        // Expected intake grows linearly across the window. Example: wake 420, bed 1320 and now
        // 870 expect half of max. With max 2000 and cur 700 the gap is 300, which exceeds the 5 %
        // tolerance of 100 and shows as 300 ml behind after rounding to 50.
        double expected = Math.min(1, (double) (now - wake) / (bed - wake)) * max;
        double delta = expected - cur;
        boolean onTrack = delta <= 0.05 * max;
        boolean day = theme.light;
        int ok = day ? 0xFF15803D : 0xFF4ADE80; // verde: al ritmo
        int behind = day ? 0xFF8F4E05 : 0xFFF5B544; // ámbar: con retraso
        rows.add(new Object[]{onTrack ? "● Vas al ritmo" : "● " + num(Math.round(delta / 50.0) * 50) + " ml por detrás",
            sub, onTrack ? ok : behind, true});
      }
    }
    // Solo se muestran las filas que caben en el alto.
    float total = 0, gap = 4f;
    int shown = 0;
    for (Object[] rr : rows) {
      float nextTotal = total + (float) rr[1] + (shown == 0 ? 0 : gap);
      if (nextTotal > h) break;
      total = nextTotal;
      shown++;
    }
    float yy = (h - total) / 2f;
    for (int i = 0; i < shown; i++) {
      Object[] rr = rows.get(i);
      float rowSize = (float) rr[1];
      yy += (i == 0 ? 0 : gap) + rowSize;
      c.drawText(cut((String) rr[0], lw, rowSize, (boolean) rr[3]),
          l, yy - rowSize * 0.18f, label((int) rr[2], rowSize, (boolean) rr[3], Paint.Align.LEFT));
    }
  }

  private static void glass(Canvas c, int w, int h, int tier, int tint, float fs,
      double cur, double max, double pct, boolean pending) {
    // large (MEDIUM+ and 120+ wide) gives a narrower glass with a scale on its right; otherwise
    // the glass takes up to 78 % of the width. The width is also limited to 70 % of the height and
    // kept at least min(0.9w, 18).
    boolean large = tier >= MEDIUM && w >= 120;
    float cw = Math.min(w * (large ? 0.44f : 0.78f), h * 0.70f);
    cw = Math.max(cw, Math.min(w * 0.9f, 18f));
    float top = 1.5f, bottom = h - 1.5f, gh = bottom - top;
    float rail = Math.min(9f * fs, 10f);
    String topMark = tier == LARGE && max > 0 ? num(max) + " ml" : "";
    float measureW = large ? (topMark.isEmpty() ? 0
        : label(palette().dim, rail, true, Paint.Align.LEFT).measureText(topMark) + 7f)
        + 8f : 0;
    // In large mode the glass and its scale are centred together, but the glass never starts left
    // of 2.
    float cx = large ? Math.max(cw / 2f + 2f, (w - cw - measureW) / 2f + cw / 2f)
        : w / 2f;
    // The rim spans the full cw and the base 80 % of it. The bottom corners are rounded by up to
    // 6.
    float lipHalf = cw / 2f, baseHalf = cw * 0.40f, r = Math.min(6f, cw * 0.20f);
    Path vessel = new Path(); // vaso cónico
    vessel.moveTo(cx - lipHalf, top);
    vessel.lineTo(cx + lipHalf, top);
    vessel.lineTo(cx + baseHalf, bottom - r);
    vessel.quadTo(cx + baseHalf, bottom, cx + baseHalf - r, bottom);
    vessel.lineTo(cx - baseHalf + r, bottom);
    vessel.quadTo(cx - baseHalf, bottom, cx - baseHalf, bottom - r);
    vessel.close();
    // Water surface y. pct is capped at 1, so an over-goal glass shows full; pct 0.25 puts the
    // surface a quarter of gh above the bottom.
    float lev = bottom - (float) (gh * Math.min(1, pct));
    c.save();
    c.clipPath(vessel);
    // Everything until restore is clipped to the glass outline, starting with a faint tint fill
    // for the empty part.
    c.drawPath(vessel, fill(solid(tint, 0.11f, palette().panel)));
    if (pct > 0) {
      // The surface is a wave that curves up then down across the rim. Its amplitude is 5.5 % of
      // the width (at least 1.2), and it extends 2 past the rim so the clip, not the path, forms
      // the edges.
      float amp = Math.max(1.2f, cw * 0.055f);
      Path wave = new Path();
      wave.moveTo(cx - lipHalf - 2, lev);
      wave.quadTo(cx - lipHalf / 2f, lev - amp, cx, lev);
      wave.quadTo(cx + lipHalf / 2f, lev + amp, cx + lipHalf + 2, lev);
      wave.lineTo(cx + lipHalf + 2, bottom + 2);
      wave.lineTo(cx - lipHalf - 2, bottom + 2);
      wave.close();
      c.drawPath(wave, fill(tint));
    }
    if (pending && pct > 0) { // marca de sync pendiente sobre la superficie
      Paint dash = stroke(0xCCFFFFFF, 1.3f);
      dash.setPathEffect(new DashPathEffect(new float[]{3f, 2.5f}, 0));
      c.drawLine(cx - lipHalf, lev, cx + lipHalf, lev, dash);
    }
    if (!large && gh >= 42f) { // marcas de referencia sutiles por encima del agua
      Paint tick = stroke(solid(0xFFFFFFFF, 0.30f, solid(tint, 0.11f, palette().panel)), 1f);
      // Glasses 58+ high get marks at the quarter, half and three-quarter levels; those from 42 to
      // 58 get only the half mark.
      for (int i = gh >= 58f ? 1 : 2; i <= (gh >= 58f ? 3 : 2); i++) {
        float yy = bottom - gh * i / 4f;
        float mark = cw * (i == 2 ? 0.30f : 0.20f); // la marca de la mitad, más larga
        if (yy < lev - 1.5f) c.drawLine(cx - mark, yy, cx + mark, yy, tick);
      }
    }
    c.restore();
    // The outline turns red above 100 % and is drawn after restore so it is not clipped.
    c.drawPath(vessel, stroke(solid(pct > 1 ? OVER : tint, 0.80f, palette().panel),
        Math.max(1.2f, cw * 0.045f)));
    if (tier >= SMALL && cw >= 26f && gh >= 26f) {
      // Porcentaje (o ml sin meta), partido por el nivel del agua.
      float size = Math.min(cw * 0.4f, Math.min(gh * 0.28f, 17f));
      String text = max > 0 ? Math.round(100.0 * pct) + "%" : num(cur);
      // The label is centred in the water when the glass is at least half full, otherwise in the
      // empty part, then clamped inside the glass.
      float baseline = (pct >= 0.5 ? lev + bottom : top + lev) / 2f;
      baseline = Math.max(top + size, Math.min(bottom - size * 0.4f, baseline + size * 0.36f));
      splitLabel(c, text, cx, baseline, size, pct > 1, tint, 0, lev, w, h, false);
    }
    if (!large) return;
    // The scale has five ticks at quarters, with longer ticks at the half and full marks. In LARGE
    // with 26+ free to the right, those two get values: num(max/2) and num(max) ml.
    float ax = cx + cw / 2f + 3f;
    Paint stem = stroke(solid(palette().dim, 0.55f, palette().panel), 1.1f);
    c.drawLine(ax, top, ax, bottom, stem);
    for (int i = 0; i <= 4; i++) {
      float yy = bottom - gh * i / 4f;
      boolean strong = i == 4 || i == 2;
      c.drawLine(ax, yy, ax + (strong ? 5 : 3), yy, stem);
      if (tier == LARGE && strong && max > 0 && w - (ax + 8) > 26f)
        c.drawText(num(i * max / 4.0) + (i == 4 ? " ml" : ""), ax + 7f,
            Math.max(rail, Math.min(h - 1, yy + rail * 0.36f)),
            label(i == 4 ? solid(palette().ink, 0.80f, palette().panel) : palette().dim,
                rail, i == 4, Paint.Align.LEFT));
    }
  }

  private static void tank(Canvas c, int w, int h, int tier, int tint, float fs,
      double cur, double max, double pct, boolean pending) {
    // The tank is 62 % of the height (at least 10, at most h-2), centred, with fully rounded ends.
    // fillW is the fill's right edge, from 1 to w-1 by pct.
    float tank = Math.min(h - 2, Math.max(10f, h * 0.62f)), top = (h - tank) / 2f, r = tank / 2f;
    RectF outer = new RectF(1, top, w - 1, top + tank);
    c.drawRoundRect(outer, r, r, fill(solid(tint, 0.11f, palette().panel)));
    float fillW = (float) ((w - 2) * Math.min(1, pct)) + 1f;
    if (pct > 0) {
      c.save();
      Path clip = new Path(); clip.addRoundRect(outer, r, r, Path.Direction.CW); c.clipPath(clip);
      // The fill is never narrower than 40 % of the tank height, so the rounded left end is always
      // filled. The pending mark stays at the true level.
      c.drawRect(1, top, Math.max(tank * 0.4f + 1, fillW), top + tank, fill(tint));
      if (pending) {
        Paint dash = stroke(0xCCFFFFFF, 1.3f); dash.setPathEffect(new DashPathEffect(new float[]{3f, 2.5f}, 0));
        c.drawLine(fillW, top, fillW, top + tank, dash);
      }
      c.restore();
    }
    c.drawRoundRect(outer, r, r, stroke(solid(pct > 1 ? OVER : tint, 0.80f, palette().panel), 1.3f));
    if (tier >= MEDIUM) {
      Paint tick = stroke(solid(palette().ink, 0.30f, tint), 1f);
      // Ticks are shown only from MEDIUM up.
      for (int i = 1; i <= 3; i++) { // marcas de cuartos dentro del tanque
        float mx = 1 + (w - 2) * i / 4f;
        c.drawLine(mx, top + 2, mx, top + tank - 2, tick);
      }
    }
    if (tier >= SMALL && tank >= 14f) {
      // Porcentaje cuando hay meta; si no, los ml.
      float tn = Math.min(tank * 0.50f, 15f);
      String text = (max > 0 ? Math.round(100.0 * pct) + "%" : num(cur) + " ml");
      // Splits at the fill's edge, so the text changes colour where the water ends.
      splitLabel(c, text, w / 2f, top + tank / 2f + tn * 0.36f, tn, pct > 1, tint, fillW, 0, w, h, true);
    }
    // The goal caption above the tank appears only in LARGE when the margin above is at least
    // 11*fs.
    if (tier == LARGE && max > 0 && top >= 11f * fs)
      c.drawText("Meta " + num(max) + " ml", w, top - 2f, label(palette().dim, 9f * fs, false, Paint.Align.RIGHT));
  }

  // ── Voz del widget: descripción de lo que muestra ────────────────────────

  static String description(JSONObject data, int type) {
    // Type 9 builds a WidgetMonth.Month to get the title and the count of active days; the other
    // types read their panels directly. Unknown types return an empty string.
    if (type == 9) {
      JSONObject panel = data == null ? null : data.optJSONObject("consistency");
      if (panel == null) return "Sin historial de consistencia guardado.";
      WidgetMonth.Month m = new WidgetMonth.Month(panel.optJSONArray("days"), data.optString("date"));
      return "Mapa mensual de " + m.title() + ". " + m.active
          + (m.active == 1 ? " día" : " días")
          + " con entrenamiento registrado. Columnas de lunes a domingo. Tono suave: planificado;"
          + " intenso: entrenado. Fechas futuras o sin historial: sin evaluar.";
    }
    if (data == null) return "Sin datos guardados.";
    StringBuilder out = new StringBuilder();
    if (type == 1) { // Calorías + macros
      JSONArray macros = data.optJSONArray("macros");
      for (int i = 0; macros != null && i < macros.length(); i++) {
        JSONObject row = macros.optJSONObject(i);
        if (row == null) continue;
        if (out.length() > 0) out.append(". ");
        // Unlike draw, every non-null row is read out, including the calorie row and any entries
        // past the third macro.
        out.append(row.optString("label")).append(": ").append(num(row.optDouble("cur")))
            .append(" de ").append(num(row.optDouble("max"))).append(" ").append(row.optString("unit", "g"));
      }
      return out.length() == 0 ? "Sin objetivos de nutrición."
          : "Gráfica de calorías y macros. " + out + ".";
    }
    if (type == 3 || type == 5) { // Pasos / Sueño
      JSONObject panel = data.optJSONObject(type == 5 ? "sleep" : "steps");
      if (panel == null) return type == 5 ? "Sin descanso registrado." : "Sin pasos registrados.";
      boolean sleep = type == 5;
      JSONArray series = panel.optJSONArray("series");
      // Each day is named by its full weekday. An unparsable date is read as the raw string.
      for (int i = 0; series != null && i < series.length(); i++) {
        JSONObject day = series.optJSONObject(i);
        if (day == null) continue;
        if (out.length() > 0) out.append(", ");
        out.append(weekdayLong(day.optString("date"))).append(" ").append(
            day.optBoolean("has_data") ? (sleep ? plain(day.optDouble("value")) + " horas"
                : num(day.optDouble("value")) + " pasos") : "sin registro");
      }
      String target = panel.optDouble("max", 0) > 0 ? " Meta "
          + (sleep ? plain(panel.optDouble("max")) + " horas." : num(panel.optDouble("max")) + " pasos.") : "";
      // The analysis sentence is appended whether or not there is a goal.
      return (sleep ? "Últimas siete noches: " : "Últimos siete días: ") + out + "." + target + " "
          + analysis(panel, sleep) + ".";
    }
    if (type == 4) { // Agua
      JSONObject w = data.optJSONObject("water");
      if (w == null) return "Sin registro de hidratación.";
      double cur = w.optDouble("cur", 0), max = w.optDouble("max", 0);
      // Example: 1500 of 2000 reads as 75 por ciento. Without a goal, the sentence says the goal
      // is undefined.
      return "Depósito de agua: " + num(cur) + " de "
          + (max > 0 ? num(max) + " mililitros, " + Math.round(100.0 * cur / max) + " por ciento"
          : "meta sin definir") + (w.optBoolean("pending") ? ". Hay un registro pendiente de sincronizar." : ".");
    }
    return "";
  }

  // ── Tipografía + medida de línea ─────────────────────────────────────────

  private static Paint fill(int color) {
    // Builds a new Paint on each call, so callers can add a shader without affecting other draws.
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(color);
    p.setStyle(Paint.Style.FILL);
    return p;
  }

  private static Paint stroke(int color, float width) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(color);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(width);
    // Round caps extend each stroke half its width past its ends; gauge retracts its segments to
    // make up for this.
    p.setStrokeCap(Paint.Cap.ROUND);
    p.setStrokeJoin(Paint.Join.ROUND);
    return p;
  }

  private static Paint label(int color, float size, boolean bold, Paint.Align align) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(color);
    // Sizes below 6 are raised to 6. The shrink loops stop at 6.5, so they never go below it.
    p.setTextSize(Math.max(6f, size));
    p.setTextAlign(align);
    // Bold or normal style of the current shared face, which follows font(Context).
    p.setTypeface(Typeface.create(inter, bold ? Typeface.BOLD : Typeface.NORMAL));
    return p;
  }

  private static void dot(Canvas c, float x, float y, float radius, int color) {
    c.drawCircle(x, y, radius, fill(color));
    // The white outline is 28 % of the radius wide, at least 0.9.
    c.drawCircle(x, y, radius, stroke(0xFFFFFFFF, Math.max(0.9f, radius * 0.28f)));
  }

  private static void bar(Canvas c, float x, float y, float w, float h, double cur, double max,
      int color) {
    // The track is drawn first; without a positive max and cur, only the track shows. The fill is
    // at least h wide so its rounded end is whole. Example: 30 % of a 100-wide bar fills 30, and 2
    // % of a 10-high bar still fills 10.
    float r = h / 2f;
    c.drawRoundRect(new RectF(x, y, x + w, y + h), r, r, fill(palette().track));
    if (max <= 0 || cur <= 0) return;
    double normal = cur / max;
    float fillW = x + (float) Math.max(h, Math.min(1, normal) * w);
    float endEdge = Math.min(x + w, fillW); // el relleno no sale de la pista
    c.drawRoundRect(new RectF(x, y, endEdge, y + h), r, r,
        shade(fill(color), color, x, y, endEdge, y));
    if (normal > 1) { // exceso en rojo al final de la pista
      // Over the goal, a red cap at the right end shows the excess, up to 32 % of the width.
      // Example: 110 % on a 100-wide bar gives a 10-unit cap, or h if that is larger.
      float over = (float) Math.min(0.32, normal - 1) * w;
      c.drawRoundRect(new RectF(x + w - Math.max(h, over), y, x + w, y + h), r, r, fill(OVER));
    }
  }

  private static void arc(Canvas c, RectF box, double cur, double max, int color, float width) {
    // The track is a full circle. The fill starts at -90° (the top) and runs clockwise.
    c.drawArc(box, 0, 360, false, stroke(palette().track, width));
    if (max <= 0 || cur <= 0) return;
    double normal = cur / max;
    Paint arcPaint = stroke(color, width);
    Integer end = gradientEnd(color);
    if (end != null) { // degradado a lo largo del relleno del anillo
      // Gradient stops: the start colour at 0, then the end colour from the filled fraction
      // onward, so the change spans only the filled arc. The 0.02 minimum keeps the stops
      // increasing for tiny fractions.
      SweepGradient sweep = new SweepGradient(box.centerX(), box.centerY(),
          new int[]{color, end, end}, new float[]{0f, Math.max(0.02f, (float) Math.min(1, normal)), 1f});
      // El degradado empieza a 0°; se gira para que arranque arriba, como el arco.
      Matrix arcGradientDir = new Matrix();
      arcGradientDir.setRotate(-90f, box.centerX(), box.centerY());
      sweep.setLocalMatrix(arcGradientDir);
      arcPaint.setShader(sweep);
    }
    c.drawArc(box, -90, (float) (360.0 * Math.min(1, normal)), false, arcPaint);
    if (normal > 1) { // segunda vuelta en rojo dentro del ciclo cerrado
      // The excess lap sits on a ring inset by 95 % of the stroke, covers up to 35 % of a lap, and
      // uses a stroke 60 % as wide.
      RectF inner = new RectF(box); inner.inset(width * 0.95f, width * 0.95f);
      if (inner.width() > width) // sin espacio interior, no se dibuja
        c.drawArc(inner, -90, (float) (360.0 * Math.min(0.35, normal - 1)), false,
            stroke(OVER, width * 0.60f));
    }
  }

  private static String cut(String text, float maxWidth, float size, boolean bold) {
    // Null becomes an empty string. Too-wide text loses characters from the end until it fits with
    // an ellipsis; at least one character is kept, and trailing spaces before the ellipsis are
    // trimmed.
    if (text == null) return "";
    Paint p = label(palette().ink, size, bold, Paint.Align.LEFT);
    if (p.measureText(text) <= maxWidth) return text;
    int end = text.length();
    while (end > 1 && p.measureText(text.substring(0, end) + "…") > maxWidth) end--;
    return text.substring(0, Math.max(1, end)).trim() + "…";
  }

  private static String initial(String text) {
    text = text == null ? "" : text.trim();
    // Returns the first character uppercased with the Spanish locale, or an empty string for blank
    // or null text.
    return text.isEmpty() ? "" : text.substring(0, 1).toUpperCase(ES);
  }

  /**
   * Locale used for all number formatting and for the initials.
   */
  private static final Locale ES = new Locale("es", "MX");

  private static String num(double value) {
    // Rounds half up to a whole number, then groups thousands the way this locale does.
    return NumberFormat.getIntegerInstance(ES).format(Math.round(value));
  }

  private static String plain(double value) {
    // Values within 0.05 of a whole print without decimals, e.g. 7.96 gives "8"; others, such as
    // 7.5, keep one decimal.
    return Math.abs(value - Math.round(value)) < 0.05 ? String.valueOf(Math.round(value)) : String.format(ES, "%.1f", value);
  }

  private static Calendar day(String iso) {
    try {
      // Only the yyyy-MM-dd prefix is read. Null or unparsable input ends in the catch and returns
      // null. The result is in the default time zone.
      Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(iso);
      if (parsed == null) return null;
      Calendar day = Calendar.getInstance(); day.setTime(parsed); return day;
    } catch (Exception e) { return null; }
  }

  private static String weekday(String iso) {
    Calendar day = day(iso);
    // DAY_OF_WEEK starts at 1 for Sunday, so the table starts with D, and Tuesday and Wednesday
    // share M.
    return day == null ? "" : new String[]{"D", "L", "M", "M", "J", "V", "S"}[day.get(Calendar.DAY_OF_WEEK) - 1];
  }

  private static String weekdayLong(String iso) {
    Calendar day = day(iso);
    // An unparsable date returns the input string unchanged.
    return day == null ? iso : new String[]{"domingo", "lunes", "martes", "miércoles", "jueves",
        "viernes", "sábado"}[day.get(Calendar.DAY_OF_WEEK) - 1];
  }

}
