/*
 * Keeps app-wide settings in one private SharedPreferences file: the server base URL, a cached
 * User-Agent, and the host list that decides which URLs count as internal. baseUrl picks the saved
 * URL or the build default. When the build default differs from the one last recorded, it records
 * the new one and, if the new default is https, drops a saved plain-http URL. startUrl,
 * allowedHosts and isInternal all call baseUrl, so a change made through setBaseUrl affects all of
 * them. The User-Agent sits in a volatile static field backed by the same preferences.
 */
package com.renrivio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public final class AppConfig {
    private static final String PREFS = "ef_app_prefs";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_UA = "user_agent";

    public static final String UA_TAG = "RenriVioApp/1.0";

    /**
     * Memory cache shared across threads; it stays null until the first userAgent call or a
     * rememberUserAgent with a non-empty value.
     */
    private static volatile String sUserAgent;

    /**
     * An empty or null agent returns early, so a blank value never replaces a known one in memory
     * or on disk.
     */
    static void rememberUserAgent(Context context, String userAgent) {
        if (TextUtils.isEmpty(userAgent)) return;
        sUserAgent = userAgent;
        prefs(context).edit().putString(KEY_UA, userAgent).apply();
    }

    /**
     * With nothing saved, this uses the system agent plus UA_TAG, or "Android
     * RenriVioApp/1.0" when http.agent is unset. That fallback is cached in memory only,
     * never saved.
     */
    static String userAgent(Context context) {
        // Reads the volatile field once into a local, so the null check and the returned value see
        // the same string.
        String cached = sUserAgent;
        if (cached == null) {
            cached = prefs(context).getString(KEY_UA, null);
            if (TextUtils.isEmpty(cached)) {
                cached = System.getProperty("http.agent", "Android") + " " + UA_TAG;
            }
            sUserAgent = cached;
        }
        return cached;
    }

    /**
     * Must run before the connection sends its request, because HttpURLConnection rejects request
     * properties once connected.
     */
    static void browserHeaders(Context context, HttpURLConnection connection) {
        connection.setRequestProperty("User-Agent", userAgent(context));
        connection.setRequestProperty("Accept-Language", "es-ES,es;q=0.9");
    }

    private AppConfig() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String baseUrl(Context context) {
        String savedRaw = prefs(context).getString(KEY_BASE_URL, null);
        String saved = TextUtils.isEmpty(savedRaw) ? BuildConfig.DEFAULT_BASE_URL : savedRaw;
        String built = prefs(context).getString("build_base_url", "");
        // The marker is written on the first pass, so this migration runs once for each distinct
        // build default.
        if (!BuildConfig.DEFAULT_BASE_URL.equals(built)) {
            SharedPreferences.Editor editor = prefs(context).edit()
                    .putString("build_base_url", BuildConfig.DEFAULT_BASE_URL);
            if (BuildConfig.DEFAULT_BASE_URL.startsWith("https://") && saved.startsWith("http://")) {
                editor.remove(KEY_BASE_URL);
                saved = BuildConfig.DEFAULT_BASE_URL;
            }
            editor.apply();
        }
        // The trailing slash lets callers append relative paths such as "index.php" directly.
        return saved.endsWith("/") ? saved : saved + "/";
    }

    public static void setBaseUrl(Context context, String baseUrl) {
        // commit is synchronous, so a baseUrl call right after this sees the new value; baseUrl
        // must be non-null because of trim.
        prefs(context).edit().putString(KEY_BASE_URL, baseUrl.trim()).commit();
    }

    public static String startUrl(Context context) {
        String account = HealthAccount.owner(context);
        String authenticationOrigin = baseUrl(context) + "#";
        String entry = account.startsWith(authenticationOrigin) ? "pages/Dashboard.php" : "index.php";
        return baseUrl(context) + entry;
    }

    /**
     * The base host comes first, then the build list, lowercased, with empty and duplicate entries
     * dropped: base host a.com and list "A.com, b.com,,a.com" give [a.com, b.com].
     */
    public static List<String> allowedHosts(Context context) {
        List<String> result = new ArrayList<>();
        String base = Uri.parse(baseUrl(context)).getHost();
        if (!TextUtils.isEmpty(base)) result.add(base.toLowerCase());
        for (String host : BuildConfig.ALLOWED_HOSTS.split(",")) {
            host = host.trim().toLowerCase();
            if (!host.isEmpty() && !result.contains(host)) result.add(host);
        }
        return result;
    }

    public static boolean isInternal(Context context, String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null) return false;
        if (!scheme.equals("http") && !scheme.equals("https")) return false;
        String host = uri.getHost();
        if (host == null) return false;
        boolean secureBase = baseUrl(context).startsWith("https://");
        // When the base is https, an http link is rejected even if its host is allowed.
        if (secureBase && !"https".equals(scheme)) return false;
        return allowedHosts(context).contains(host.toLowerCase());
    }
}
