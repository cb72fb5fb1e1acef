package com.renrivio.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /** The smallest snapshot PhoneSurfaces keeps: today's, for user 7. */
    static JSONObject snapshot() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        day.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
        return new JSONObject().put("user_id", "7").put("generated_at", System.currentTimeMillis())
                .put("date", day.format(new Date())).put("timezone", "America/Mexico_City")
                .put("macros", new org.json.JSONArray());
    }
}
