package com.renrivio.app;

import android.content.Context;

/** Colours and drawables of the widget theme the user picked on the web. */
final class WidgetTheme {
    /** PhoneSurfaces.prefs key that NativeBridge.setWidgetTheme writes. */
    static final String KEY = "widget_theme";

    private static final String[] NAMES = {"noir", "dark_minimalist", "light_minimalist",
            "grafito", "intenso", "marfil", "medianoche", "nieve"};
    // Per theme: panel, track, ink, dim, accent, onAccent.
    private static final int[][] COLORS = {
            {WidgetCharts.PANEL, WidgetCharts.TRACK, WidgetCharts.INK, WidgetCharts.DIM, 0xFFD4AF37,
                    WidgetCharts.PANEL},
            {0xFF0E0E10, 0xFF26262A, 0xFFF2F2F2, 0xFF9A9AA0, 0xFFFFFFFF, 0xFF0E0E10},
            {0xFFFAFAFA, 0xFFE4E4E7, 0xFF18181B, 0xFF62626B, 0xFF18181B, 0xFFFAFAFA},
            {0xFF2A2C31, 0xFF42454C, 0xFFF1F1F3, 0xFFB0B3BA, 0xFF9CA3AF, 0xFF16171A},
            {0xFF1A0F14, 0xFF3A2530, 0xFFFFF1F4, 0xFFC9A9B3, 0xFFFF5C80, 0xFF1A0F14},
            {0xFFF7F1E3, 0xFFE6DCC6, 0xFF2B2418, 0xFF6E6453, 0xFF8A6B12, 0xFFFFFBF2},
            {0xFF0B1426, 0xFF1E2B45, 0xFFE8EEFA, 0xFF9FB0CF, 0xFF5B8DEF, 0xFF0B1426},
            {0xFFF4F7FB, 0xFFDCE3EC, 0xFF132033, 0xFF56657A, 0xFF2563EB, 0xFFFFFFFF}};
    private static final int[] BACKGROUNDS = {R.drawable.bg_fitness_widget,
            R.drawable.bg_widget_dark_minimalist, R.drawable.bg_widget_light_minimalist,
            R.drawable.bg_widget_grafito, R.drawable.bg_widget_intenso, R.drawable.bg_widget_marfil,
            R.drawable.bg_widget_medianoche, R.drawable.bg_widget_nieve};
    private static final int[] BUTTONS = {R.drawable.bg_widget_action_primary,
            R.drawable.widget_button_dark_minimalist, R.drawable.widget_button_light_minimalist,
            R.drawable.widget_button_grafito, R.drawable.widget_button_intenso,
            R.drawable.widget_button_marfil, R.drawable.widget_button_medianoche,
            R.drawable.widget_button_nieve};

    final String name;
    final boolean light, minimal;
    final int background, button;
    final int ink, dim, onAccent, panel, track, accent, calories, protein, carbs, fat;
    // intenso and medianoche paint their tints as gradients; the others flat.
    private final boolean gradient;

    WidgetTheme(String requested) {
        int index = 0;
        for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equals(requested)) index = i;
        name = NAMES[index];
        light = name.equals("light_minimalist") || name.equals("marfil") || name.equals("nieve");
        minimal = name.endsWith("_minimalist");
        gradient = name.equals("intenso") || name.equals("medianoche");
        background = BACKGROUNDS[index];
        button = BUTTONS[index];
        int[] colors = COLORS[index];
        panel = colors[0];
        track = colors[1];
        ink = colors[2];
        dim = colors[3];
        accent = colors[4];
        onAccent = colors[5];
        calories = tint(1);
        protein = tone(WidgetCharts.PROT);
        carbs = tone(WidgetCharts.CARB);
        fat = tone(WidgetCharts.FAT);
    }

    static WidgetTheme get(Context context) {
        return new WidgetTheme(PhoneSurfaces.prefs(context).getString(KEY, "noir"));
    }

    /** Colour of widget type 0..11 (PhoneSurfaces.TINTS), darkened on light panels. */
    int tint(int type) { return tone(PhoneSurfaces.TINTS[type]); }

    int tintEnd(int type) { return gradient ? WidgetCharts.solid(accent, 0.45f, tint(type)) : tint(type); }

    private int tone(int color) { return light ? WidgetCharts.solid(0xFF000000, 0.3f, color) : color; }
}
