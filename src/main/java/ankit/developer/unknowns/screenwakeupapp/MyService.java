/*
 * Foreground service that runs while the screen is on and only waits for it to turn off: onCreate
 * registers ScreenOffBroadcastReceiver for screen-off, which swaps this service for
 * ScreenOffService, and onDestroy unregisters it. onStartCommand resets the disconnected
 * preference and posts the ongoing notification.
 */
package ankit.developer.unknowns.screenwakeupapp;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

public class MyService extends Service {

    SensorManager sm;
    Sensor motionSensor;
    Sensor proxSensor;
    int primaryFlag;
    int secondaryFlag;
    private SensorManager mSensorManager;
    BroadcastReceiver mReceiver;
    /**
     * Set in onCreate from sensitivity: 1, the default, keeps 2.0; 2 gives 1.5; 3 gives 1.0.
     */
    double limit=2.0;
     int sensor_type=0;



    @Override
    public void onCreate()
    {

        sendBroadcast(new Intent("YouWillNeverKillMe"));
        // Android delivers screen-off only to receivers registered at runtime, so the receiver
        // lives exactly as long as this service.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenOffBroadcastReceiver();
        registerReceiver(mReceiver, filter);


        int sensitivity_val = getSharedPreferences("screenwake", Context.MODE_PRIVATE).getInt("sensitivity", 1);
        if (sensitivity_val == 2) {
            limit = 1.5;
        }
        if (sensitivity_val == 3) {
            limit = 1.0;
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        SharedPreferences.Editor editprefs = getSharedPreferences("screenwake", Context.MODE_PRIVATE).edit();
        editprefs.putInt("disconnected", 0);
        editprefs.commit();


        Notification serviceNotification = new NotificationCompat.Builder(this)
          .setSmallIcon(R.drawable.ic_logo_notification)
          .setContentTitle("Screen Wake Up")
          .setContentText("Click here to open the app")
          .setAutoCancel(true)
          .setOngoing(true)
          .setContentIntent(PendingIntent.getActivity(MyService.this, 0, new Intent(MyService.this, MainActivity.class), 0))
          .build();

        startForeground(1, serviceNotification);

        // START_STICKY has the system recreate the service after it is killed, which registers the
        // receiver again through onCreate.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {

        unregisterReceiver(mReceiver);


    }


}
