/*
 * Serves one user's data from fields kept in this object. handle rejects requests without the
 * session cookie with 401, then runs answer under the object's lock, so reads and writes never
 * interleave. Four paths answer whatever the method: notifications (with action=list), session,
 * summary and dashboard, and the dashboard reuses the summary's macros. Any other POST goes to
 * write, which demands the CSRF token and the X-EF-User header (403 otherwise) and dispatches on
 * path plus query in apply. Each answer is stored under its X-EF-Operation id, so a resent write
 * gets the first reply without changing state again.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the gym portal's JSON API (the real portal is a PHP site that can't be had here).
 * It holds one user's day in memory and answers the endpoints the app's own code calls, from that
 * state: notifications, the offline session, the outbox writes, the widget summary and the
 * dashboard data. Bound to 127.0.0.1 only.
 *
 * Standalone: java stubs/portal/PortalStub.java [port]  (prints the base URL and session cookie).
 */
public final class PortalStub {
    public static final String ZONE = "America/Mexico_City";
    public final String userId = "7";
    /** The session cookie the web login would set; requests without it get 401. */
    public final String cookie = "PHPSESSID=" + UUID.randomUUID().toString().replace("-", "");
    public final String csrf = UUID.randomUUID().toString();
    /** Off: the summary endpoint answers 404, as on older hosting. */
    public volatile boolean summaryEnabled = true;

    private final HttpServer server;
    private final List<Map<String, Object>> meals = new ArrayList<>();
    private final List<Map<String, Object>> habits = new ArrayList<>();
    private final List<Map<String, Object>> notices = new ArrayList<>();
    private final List<Map<String, Object>> routes = new ArrayList<>();
    private final List<boolean[]> sets = new ArrayList<>();
    private final String[] exercises = {"Sentadilla", "Press de banca", "Remo con barra"};
    private final Map<String, Object[]> operations = new HashMap<>();
    private int waterMl = 750, waterTarget = 2500, steps = 6400, stepsGoal = 8000;
    private double sleepHours = 7.4, weightKg = 78.5;
    private String sleepDate;

    public PortalStub(int port) throws IOException {
        meals.add(meal(101, "Desayuno: avena con fruta", "08:00", 420, 18, 65, 9, true));
        meals.add(meal(102, "Comida: pollo con arroz", "14:00", 650, 45, 70, 15, false));
        meals.add(meal(103, "Cena: ensalada de atún", "20:30", 380, 30, 20, 14, false));
        habits.add(map("id", 201, "name", "Meditar 10 minutos", "done", false));
        habits.add(map("id", 202, "name", "Leer 20 páginas", "done", true));
        habits.add(map("id", 203, "name", "Estiramientos", "done", false));
        for (int i = 0; i < exercises.length; i++) sets.add(new boolean[]{i == 0, i == 0, false});
        notices.add(map("id", "n1", "title", "Nueva rutina asignada", "body",
                "Tu coach actualizó tu plan de esta semana.", "action_url", "Workouts.php",
                "priority", "normal", "is_read", false, "notify", true));
        notices.add(map("id", "n2", "title", "Reto de hidratación", "body",
                "Hoy toca llegar a 2.5 litros de agua.", "action_url", "Dashboard.php",
                "priority", "high", "is_read", 0, "notify", true));
        notices.add(map("id", "n0", "title", "Aviso leído", "body", "Ya lo viste.",
                "action_url", "Dashboard.php", "priority", "normal", "is_read", true, "notify", true));
        LocalDate today = today();
        sleepDate = today.toString();
        routes.add(route(today.minusDays(1), 5.2, 31, new double[][]{{19.4326, -99.1332},
                {19.4340, -99.1310}, {19.4361, -99.1318}, {19.4352, -99.1345}, {19.4330, -99.1350}}));
        routes.add(route(today.minusDays(3), 3.4, 22, new double[][]{{19.4200, -99.1700},
                {19.4215, -99.1680}, {19.4232, -99.1695}, {19.4220, -99.1720}}));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public PortalStub start() { server.start(); return this; }
    public void stop() { server.stop(0); }
    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }
    public synchronized int water() { return waterMl; }
    public synchronized boolean mealDone(long id) { return Boolean.TRUE.equals(find(meals, id).get("done")); }

    public static void main(String[] args) throws IOException {
        PortalStub stub = new PortalStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("Portal stand-in at " + stub.baseUrl() + "  cookie " + stub.cookie
                + "  user " + stub.userId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookies == null || !cookies.contains(cookie)) {
                send(exchange, 401, map("ok", false, "error", map("code", "AUTH", "message", "Inicia sesión")));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                answer(exchange, path, query == null ? "" : query, body);
            }
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, String path, String query, String body) throws IOException {
        exchange.getResponseHeaders().set("X-EF-User", userId);
        if (path.equals("/api/notifications.php") && query.contains("action=list")) {
            List<Object> unread = new ArrayList<>();
            for (Map<String, Object> notice : notices) {
                Object read = notice.get("is_read");
                if (!query.contains("unread=1") || !(Boolean.TRUE.equals(read) || Integer.valueOf(1).equals(read)))
                    unread.add(notice);
            }
            send(exchange, 200, map("ok", true, "data", map("items", unread)));
        } else if (path.equals("/api/offline/session.php")) {
            send(exchange, 200, map("ok", true, "data", map("user_id", userId, "csrf", csrf)));
        } else if (path.equals("/api/mobile/summary.php")) {
            if (summaryEnabled) send(exchange, 200, map("ok", true, "data", summary()));
            else send(exchange, 404, map("ok", false, "error", map("code", "NOT_FOUND", "message", "No existe")));
        } else if (path.equals("/api/dashboard_data.php")) {
            send(exchange, 200, dashboard());
        } else if (exchange.getRequestMethod().equals("POST")) {
            write(exchange, path + "?" + query, body);
        } else {
            send(exchange, 404, map("ok", false, "error", map("code", "NOT_FOUND", "message", "No existe")));
        }
    }

    /** An outbox write: applied once per X-EF-Operation id; a repeat answers as the first time. */
    private void write(HttpExchange exchange, String action, String body) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("X-CSRF-Token");
        String user = exchange.getRequestHeaders().getFirst("X-EF-User");
        if (!csrf.equals(token) || !userId.equals(user)) {
            send(exchange, 403, map("ok", false, "error", map("code", "CSRF", "message", "Token CSRF no válido")));
            return;
        }
        String operation = exchange.getRequestHeaders().getFirst("X-EF-Operation");
        Object[] earlier = operation == null ? null : operations.get(operation);
        if (earlier != null) {
            send(exchange, (Integer) earlier[0], earlier[1]);
            return;
        }
        Map<String, String> in = fields(body);
        Object[] answer = apply(action, in);
        if (operation != null) operations.put(operation, answer);
        send(exchange, (Integer) answer[0], answer[1]);
    }

    private Object[] apply(String action, Map<String, String> in) {
        Map<String, Object> data = new LinkedHashMap<>();
        switch (action) {
            case "/api/nutrition/water.php?action=add":
            case "/api/nutrition/water.php?action=remove": {
                int ml = number(in.get("ml")).intValue();
                if (ml < 1 || ml > 2000) return invalid("INVALID_AMOUNT", "Cantidad de agua fuera de rango");
                waterMl = action.endsWith("add") ? waterMl + ml : Math.max(0, waterMl - ml);
                data = map("total_ml", waterMl, "target_ml", waterTarget, "date", today().toString(),
                        "generated_at", System.currentTimeMillis());
                break;
            }
            case "/api/nutrition/meals.php?action=complete":
            case "/api/nutrition/meals.php?action=uncomplete":
            case "/api/nutrition/meals.php?action=set_done": {
                Map<String, Object> meal = find(meals, number(in.get("id")).longValue());
                if (meal == null) return invalid("MEAL_NOT_FOUND", "Esa comida ya no está en tu plan");
                meal.put("done", action.endsWith("set_done") ? "true".equals(in.get("done")) : action.endsWith("=complete"));
                data = map("id", meal.get("id"), "done", meal.get("done"));
                break;
            }
            case "/api/habits.php?action=set_done":
            case "/api/habits.php?action=toggle": {
                Map<String, Object> habit = find(habits, number(in.get("id")).longValue());
                if (habit == null) return invalid("HABIT_NOT_FOUND", "Ese hábito ya no existe");
                habit.put("done", action.endsWith("toggle") ? !Boolean.TRUE.equals(habit.get("done")) : "true".equals(in.get("done")));
                data = map("id", habit.get("id"), "done", habit.get("done"));
                break;
            }
            case "/api/workouts/sets.php?action=log": {
                int exercise = number(in.get("exercise_id")).intValue() - 1, set = number(in.get("set_number")).intValue() - 1;
                if (exercise < 0 || exercise >= sets.size() || set < 0 || set >= 3)
                    return invalid("SET_NOT_FOUND", "Esa serie no está en tu rutina");
                sets.get(exercise)[set] = true;
                data = map("exercise_id", exercise + 1, "set_number", set + 1);
                break;
            }
            case "/api/workouts/cardio.php?action=log": {
                double km = number(in.get("distance_km")).doubleValue();
                if (km <= 0) return invalid("INVALID_ROUTE", "Ruta sin distancia");
                routes.add(0, route(today(), km, number(in.get("duration_min")).intValue(), new double[0][]));
                data = map("distance_km", km);
                break;
            }
            case "/api/progress/weight.php?action=log": {
                double kg = number(in.get("kg")).doubleValue();
                if (kg <= 0) return invalid("INVALID_WEIGHT", "Peso no válido");
                weightKg = kg;
                data = map("kg", weightKg);
                break;
            }
            case "/api/progress/sleep.php?action=log": {
                long start = number(in.get("start_ms")).longValue(), end = number(in.get("end_ms")).longValue();
                if (end <= start) return invalid("INVALID_SLEEP", "La noche termina antes de empezar");
                sleepHours = (end - start) / 3_600_000.0;
                sleepDate = java.time.Instant.ofEpochMilli(end).atZone(ZoneId.of(ZONE)).toLocalDate().toString();
                data = map("hours", sleepHours);
                break;
            }
            default:
                return new Object[]{404, map("ok", false, "error", map("code", "NOT_FOUND", "message", "No existe"))};
        }
        return new Object[]{200, map("ok", true, "data", data)};
    }

    private static Object[] invalid(String code, String message) {
        return new Object[]{422, map("ok", false, "error", map("code", code, "message", message))};
    }

    /** The day as the widgets read it (api/mobile/summary.php). */
    private Map<String, Object> summary() {
        LocalDate today = today();
        int kcal = 0, protein = 0, carbs = 0, fat = 0, setsDone = 0;
        for (Map<String, Object> meal : meals) {
            if (!Boolean.TRUE.equals(meal.get("done"))) continue;
            kcal += (Integer) meal.get("kcal");
            protein += (Integer) meal.get("protein");
            carbs += (Integer) meal.get("carbs");
            fat += (Integer) meal.get("fat");
        }
        List<Object> exerciseSets = new ArrayList<>();
        for (boolean[] exercise : sets) {
            int done = 0;
            for (boolean set : exercise) if (set) done++;
            setsDone += done;
            exerciseSets.add(List.of(done, exercise.length));
        }
        List<Object> days = new ArrayList<>();
        for (LocalDate day = today.withDayOfMonth(1); !day.isAfter(today.plusDays(3)); day = day.plusDays(1)) {
            boolean future = day.isAfter(today);
            days.add(map("date", day.toString(), "level", future ? 0 : day.getDayOfMonth() % 3 == 0 ? 1 : 2 + day.getDayOfMonth() % 2,
                    "future", future));
        }
        List<Object> series = new ArrayList<>();
        for (int back = 6; back >= 0; back--)
            series.add(map("date", today.minusDays(back).toString(), "value", back == 0 ? steps : 5000 + back * 700, "has_data", true));
        List<Object> hourly = new ArrayList<>();
        for (int hour = 7; hour <= 12; hour++) hourly.add(map("hour", hour, "value", steps / 6, "has_data", true));
        return map("user_id", userId, "generated_at", System.currentTimeMillis(), "date", today.toString(),
                "timezone", ZONE,
                "macros", List.of(macro("Calorías", kcal, 2200, "kcal"), macro("Proteína", protein, 150, "g"),
                        macro("Carbohidratos", carbs, 250, "g"), macro("Grasa", fat, 70, "g")),
                "meals", meals,
                "workout", map("name", "Pierna y empuje", "is_workout", true, "is_rest_day", false,
                        "done", setsDone, "total", sets.size() * 3, "exercises", List.of((Object[]) exercises),
                        "exercise_sets", exerciseSets),
                "water", map("cur", waterMl, "max", waterTarget),
                "steps", map("cur", steps, "max", stepsGoal, "stride_m", 0.75, "kcal_per_step", 0.04,
                        "series", series, "hourly", hourly),
                "sleep", map("hours", sleepHours, "date", sleepDate, "max", 8, "has_data", true,
                        "quality", 82, "series", List.of(map("date", sleepDate, "value", sleepHours, "has_data", true)),
                        "phases", List.of(map("key", "deep", "label", "Profundo", "hours", 1.6),
                                map("key", "light", "label", "Ligero", "hours", 4.2),
                                map("key", "rem", "label", "REM", "hours", 1.6))),
                "habits", habits,
                "consistency", map("days", days, "days_goal", 4),
                "cardio", map("available", true, "route", routes.get(0), "recent", routes),
                "conquest", map("available", true, "total_zones", 3,
                        "zones", List.of(zone(19.4326, -99.1332), zone(19.4361, -99.1318), zone(19.4215, -99.1680)),
                        "cells", List.of(List.of(19.433, -99.133), List.of(19.436, -99.132))),
                "wellbeing", map("score", 74, "coverage", 4, "factors", List.of(
                        map("label", "Dieta", "score", 70), map("label", "Sueño", "score", 88),
                        map("label", "Entrenamiento", "score", 60), map("label", "Hidratación", "score", 78))),
                "confirmed_operations", new ArrayList<>(operations.keySet()));
    }

    /** The dashboard payload (api/dashboard_data.php), in the portal's own names. */
    private Map<String, Object> dashboard() {
        List<Object> comidas = new ArrayList<>(), rutina = new ArrayList<>(), tocan = new ArrayList<>();
        for (Map<String, Object> meal : meals)
            comidas.add(map("n", meal.get("name"), "hora", meal.get("time") + ":00", "k", meal.get("kcal"), "done", meal.get("done")));
        for (int i = 0; i < exercises.length; i++) {
            List<Object> marks = new ArrayList<>();
            for (boolean set : sets.get(i)) marks.add(map("done", set));
            rutina.add(map("n", exercises[i], "sets", marks));
        }
        for (Map<String, Object> habit : habits)
            tocan.add(map("id", habit.get("id"), "label", habit.get("name"), "done", habit.get("done")));
        Map<String, Object> summary = summary();
        return map("macros", summary.get("macros"), "comidas", comidas, "rutina", rutina,
                "sesionHoy", map("name", "Pierna y empuje", "is_workout", true, "is_rest_day", false),
                "waterToday", map("total_ml", waterMl, "target_ml", waterTarget),
                "pasos", map("hoy", steps, "meta", stepsGoal),
                "sueno", map("last_hours", sleepHours, "last_date", sleepDate, "target", 8, "has_data", true),
                "habitsPanel", map("today", map("tocan", tocan)));
    }

    private static LocalDate today() { return LocalDate.now(ZoneId.of(ZONE)); }

    private static Map<String, Object> meal(long id, String name, String time, int kcal, int protein,
                                            int carbs, int fat, boolean done) {
        return map("id", id, "name", name, "time", time, "kcal", kcal, "protein", protein,
                "carbs", carbs, "fat", fat, "done", done);
    }

    private static Map<String, Object> macro(String label, int cur, int max, String unit) {
        return map("label", label, "cur", cur, "max", max, "unit", unit, "remaining", Math.max(0, max - cur),
                "pct", Math.min(100, cur * 100 / max));
    }

    private static Map<String, Object> route(LocalDate date, double km, int minutes, double[][] points) {
        List<Object> list = new ArrayList<>();
        for (double[] point : points) list.add(List.of(point[0], point[1]));
        return map("name", "Ruta del " + date, "date", date.toString(), "distance_km", km,
                "duration_min", minutes, "kcal", Math.round(km * 62), "points", list);
    }

    private static Map<String, Object> zone(double lat, double lng) {
        return map("center", List.of(lat, lng), "radius_m", 120);
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, long id) {
        for (Map<String, Object> item : items) if (((Number) item.get("id")).longValue() == id) return item;
        return null;
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }

    /** The flat fields of a request body: {"id":102,"done":true,"date":"2026-12-16"}. */
    private static Map<String, String> fields(String json) {
        Map<String, String> out = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.+]+)").matcher(json);
        while (m.find()) out.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        return out;
    }

    private static Number number(String raw) {
        try { return Double.valueOf(raw); } catch (Exception e) { return 0; }
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = json(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("X-Powered-By", "PHP/8.2");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    static String json(Object value) {
        if (value == null) return "null";
        if (value instanceof String) {
            return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (out.length() > 1) out.append(',');
                out.append(json(entry.getKey().toString())).append(':').append(json(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                if (out.length() > 1) out.append(',');
                out.append(json(item));
            }
            return out.append(']').toString();
        }
        return value.toString();
    }
}
