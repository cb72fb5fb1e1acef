package com.renrivio.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Location service of a cardio route; stopped when the bound account changes. */
public class CardioLocationService extends Service {
    static void stop(Context c) { c.stopService(new Intent(c, CardioLocationService.class)); }

    @Override public IBinder onBind(Intent intent) { return null; }
}
