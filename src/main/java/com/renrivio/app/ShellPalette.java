/*
 * Builds the shell's color palette from a small JSON brand object, choosing a dark or light
 * default for each color that is missing or malformed. parse reads a raw JSON string, legacy
 * builds the brand object from a base and a background hex, and json writes the base plus every
 * color back as six-digit hex. Because colors are read and written only as opaque #rrggbb, the
 * output of json() parses back to the same palette.
 */
package com.renrivio.app;

import android.graphics.Color;

import java.util.Locale;

import org.json.JSONObject;

// Paleta de la shell. Los nombres son de rol, no de pantalla.
final class ShellPalette {
    final boolean light;
    final int background, surface, highlight, text, secondary, accent, activeSurface;
    final int info, success, feature, warning, danger;

    private ShellPalette(JSONObject brand) {
        // Only the exact value "light" selects the light defaults; a missing or other base gives
        // dark.
        light = "light".equals(brand.optString("base", "dark"));
        background = color(brand, "background", light ? 0xFFFAFBF9 : 0xFF000000);
        surface = color(brand, "surface", light ? 0xFFFFFFFF : 0xFF1C1C1E);
        // Defaults to surface, so surface must be assigned first.
        highlight = color(brand, "highlight", surface);
        text = color(brand, "text", light ? 0xFF25231D : 0xFFFFFFFF);
        secondary = color(brand, "secondary", light ? 0xFF536259 : 0xFFBBC3C8);
        accent = color(brand, "accent", light ? 0xFF8A6B12 : 0xFFD4AF37);
        activeSurface = color(brand, "activeSurface", light ? 0xFFECE9DC : 0xFF35332B);
        info = color(brand, "info", light ? 0xFF536E89 : 0xFFA1BED8);
        success = color(brand, "success", light ? 0xFF4B674A : 0xFFA8C5A4);
        feature = color(brand, "feature", light ? 0xFF756688 : 0xFFC3B5D8);
        warning = color(brand, "warning", light ? 0xFF806B46 : 0xFFD5BC91);
        danger = color(brand, "danger", light ? 0xFF96615C : 0xFFDAB0AC);
    }

    static ShellPalette parse(String raw) {
        // Null input, input over 4096 characters and invalid JSON all return null instead of
        // throwing.
        if (raw == null || raw.length() > 4096) return null;
        try { return new ShellPalette(new JSONObject(raw)); }
        catch (Exception ignored) { return null; }
    }

    static ShellPalette legacy(String base, String backgroundHex) {
        JSONObject brand = new JSONObject();
        try {
            brand.put("base", base);
            brand.put("background", backgroundHex);
        } catch (Exception ignored) { }
        return new ShellPalette(brand);
    }

    String json() {
        JSONObject brand = new JSONObject();
        try {
            brand.put("base", light ? "light" : "dark");
            String[] keys = {"background", "surface", "highlight", "text", "secondary", "accent", "activeSurface", "info", "success", "feature", "warning", "danger"};
            int[] values = {background, surface, highlight, text, secondary, accent, activeSurface, info, success, feature, warning, danger};
            for (int index = 0; index < keys.length; index++) brand.put(keys[index], hex(values[index]));
        } catch (Exception ignored) { }
        return brand.toString();
    }

    /**
     * Alpha is dropped, e.g. 0xFF1C1C1E becomes "#1c1c1e".
     */
    static String hex(int rgb) { return String.format(Locale.ROOT, "#%06x", 0xFFFFFF & rgb); }

    private static int color(JSONObject brand, String key, int fallback) {
        String raw = brand.optString(key, "");
        // Only the exact #rrggbb form is accepted; "#fff", "#80112233" or an absent key give the
        // fallback.
        if (!raw.matches("#[0-9a-fA-F]{6}")) return fallback;
        try { return Color.parseColor(raw); } catch (Exception ignored) { return fallback; }
    }
}
