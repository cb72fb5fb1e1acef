/*
 * Runs a foreground service that listens to the device step-counter sensor and passes each reading
 * to StepCounter, while showing an ongoing notification with today's step count. start() launches
 * it only when there is an account owner and step counting is enabled, permitted and available.
 * onStartCommand checks these again and also compares against the owner captured in onCreate. The
 * notification's pause action disables counting, schedules a steps snapshot and stops the service.
 * Sensor readings also refresh the notification and the widget, at most once every five seconds.
 */
package com.renrivio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class StepTrackingService extends Service implements SensorEventListener {
    private static final int ID=4301;
    /**
     * Set true only after startForeground succeeded and the listener is registered, and cleared in
     * onDestroy.
     */
    static boolean running;
    private SensorManager sensors; private String owner; private long lastUpdate;
    static void start(Context c){
        if(HealthAccount.owner(c).isEmpty()||!StepCounter.isEnabled(c)||!StepCounter.hasPermission(c)||!StepCounter.isAvailable(c))return;
        // Any RuntimeException from the launch is swallowed, so callers get no signal that the
        // service did not start.
        try{ContextCompat.startForegroundService(c,new Intent(c,StepTrackingService.class));}catch(RuntimeException e){}
    }
    static void stop(Context c){c.stopService(new Intent(c,StepTrackingService.class));}
    @Override public void onCreate(){super.onCreate();owner=HealthAccount.owner(this);NotificationManager n=getSystemService(NotificationManager.class);n.createNotificationChannel(new NotificationChannel("ef_steps","Contador de pasos",NotificationManager.IMPORTANCE_LOW));}
    private Notification notification(){
        // Both PendingIntents use request code ID, but one targets an activity and the other a
        // service, so neither replaces the other.
        PendingIntent open=PendingIntent.getActivity(this,ID,new Intent(this,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pause=PendingIntent.getService(this,ID,new Intent(this,StepTrackingService.class).setAction("pause"),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this,"ef_steps").setSmallIcon(R.drawable.ic_stat_steps).setContentTitle(StepCounter.todaySteps(this)+" pasos hoy").setContentText("Contador activo · abre la app para sincronizar").setOngoing(true).setOnlyAlertOnce(true).setContentIntent(open).addAction(0,"Pausar",pause).build();
    }
    @Override public int onStartCommand(Intent i,int f,int s){
        if(i!=null&&"pause".equals(i.getAction())){StepCounter.setEnabled(this,false);HealthAlarms.scheduleStepsSnapshot(this);stopSelf();MainActivity.notifyHealthChanged();return START_NOT_STICKY;}
        // owner is read once in onCreate, so after a sign-out or account switch the stored value
        // differs and the service stops instead of counting for another account.
        if(!owner.equals(HealthAccount.owner(this))||owner.isEmpty()||!StepCounter.isEnabled(this)||!StepCounter.hasPermission(this)){stopSelf();return START_NOT_STICKY;}
        try{
            // startForeground has to follow startForegroundService promptly; on API 34 and above
            // the health foreground-service type is passed explicitly.
            if(Build.VERSION.SDK_INT>=34)startForeground(ID,notification(),ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);else startForeground(ID,notification());
            // The null check makes repeated start commands reuse the existing registration instead
            // of adding a second listener.
            if(sensors==null){sensors=(SensorManager)getSystemService(SENSOR_SERVICE);
                // registerListener returns false when getDefaultSensor finds no step counter and
                // passes null, which stops the service.
                if(!sensors.registerListener(this,sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER),SensorManager.SENSOR_DELAY_NORMAL)){stopSelf();return START_NOT_STICKY;}}
            running=true;return START_STICKY;
        }catch(RuntimeException e){stopSelf();return START_NOT_STICKY;}
    }
    /**
     * lastUpdate starts at 0, so the first reading refreshes the UI once more than five seconds
     * have passed since boot; later refreshes need a 5000 ms gap.
     */
    @Override public void onSensorChanged(SensorEvent e){if(!owner.equals(HealthAccount.owner(this))||!StepCounter.isEnabled(this)){stopSelf();return;}StepCounter.onReading(this,e.values[0]);if(SystemClock.elapsedRealtime()-lastUpdate>5000){lastUpdate=SystemClock.elapsedRealtime();getSystemService(NotificationManager.class).notify(ID,notification());FitnessWidget.updateSteps(this);}}
    @Override public void onAccuracyChanged(Sensor s,int a){}
    @Override public void onDestroy(){if(sensors!=null)sensors.unregisterListener(this);running=false;super.onDestroy();}
    @Override public IBinder onBind(Intent i){return null;}
}
