package com.renrivio.app;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Detecta páginas de reto del proxy de borde (HTML sin cabecera X-Powered-By
 * con estado 403, 429 o 503) sin tratarlas como credenciales incorrectas.
 */
final class EdgeChallenge {
    private EdgeChallenge() {}

    /**
     * All three conditions must hold: status 403, 429 or 503; an HTML content type
     * (case-insensitive); and a missing or empty X-Powered-By header.
     */
    static boolean is(int statusCode, String contentType, String xPoweredBy) {
        boolean edgeStatus = statusCode == 403 || statusCode == 429 || statusCode == 503;
        boolean html = contentType != null
                && contentType.toLowerCase(Locale.ROOT).contains("text/html");
        boolean noPoweredBy = xPoweredBy == null || xPoweredBy.isEmpty();
        return edgeStatus && html && noPoweredBy;
    }

    static boolean is(HttpURLConnection connection, int statusCode) {
        return is(statusCode, connection.getContentType(), connection.getHeaderField("X-Powered-By"));
    }

    /**
     * Backoff: attempt 1 or lower waits 6 s, attempt 2 waits 15 s, and attempt 3 and later wait 35
     * s.
     */
    static long delayMs(int attempt) {
        if (attempt <= 1) return 6_000L;
        if (attempt == 2) return 15_000L;
        return 35_000L;
    }
}
