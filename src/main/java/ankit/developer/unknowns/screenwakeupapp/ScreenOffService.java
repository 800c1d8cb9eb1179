/*
 * Foreground service for the screen-off period: it holds a partial wake lock from onCreate until
 * onDestroy, listens to the accelerometer and proximity sensor once started, and lights the screen
 * for 500 ms when it is off, nothing is near and the filtered y-axis acceleration reaches limit.
 * It also registers ScreenOnBroadcastReceiver for the unlock broadcast, which swaps it back for
 * MyService. onStartCommand must run before onDestroy, which unregisters the sensors through sm.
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
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

public class ScreenOffService extends Service  implements SensorEventListener{

    SensorManager sm;
    double val;
    Sensor motionSensor;
Sensor proxSensor;
    int primaryFlag;
    int secondaryFlag;
    private SensorManager mSensorManager;
    float[] gravity = new float[3];
    BroadcastReceiver mReceiver;
    BroadcastReceiver mReceiver1;
    /**
     * Threshold in m/s² for linacc[1]; onCreate keeps 2.0 for sensitivity 1, the default, and uses
     * 1.5 for 2 and 1.0 for 3, so a higher setting wakes on a gentler lift.
     */
    double limit=2.0;
    /**
     * Only index 1 is written, holding the y-axis acceleration with gravity removed.
     */
    float[] linacc = new float[3] ;
    /**
     * Last proximity reading cut to int; 5 before the first event, so waking is allowed until a
     * near reading arrives.
     */
    int pro=5;
    int sensor_type=0;
    PowerManager.WakeLock wl;
    /**
     * False until the first accelerometer event seeds gravity[1], so the filter does not start
     * from 0.
     */
    boolean gravitySet;


    @Override
    public void onCreate()
    {
        sendBroadcast(new Intent("YouWillNeverKillMe"));
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tag");
        wl.acquire();

        int sensitivity_val = getSharedPreferences("screenwake", Context.MODE_PRIVATE).getInt("sensitivity", 1);
        if (sensitivity_val == 2) {
            limit = 1.5;
        }
        if (sensitivity_val == 3) {
            limit = 1.0;
        }

        final IntentFilter filter1 = new IntentFilter();
        // User-present fires after the keyguard is dismissed, the point at which this service
        // hands back to MyService.
        filter1.addAction(Intent.ACTION_USER_PRESENT);
        mReceiver = new ScreenOnBroadcastReceiver();
        registerReceiver(mReceiver, filter1);


    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        Sensor mySensor = sensorEvent.sensor;

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        // The first reading sets the gravity estimate and each later one moves it 20% of the way,
        // so a steady hold gives linacc[1] near 0 and a lift from rest counts for 0.8 of itself.
        if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {




            // alpha is calculated as t / (t + dT)
            // with t, the low-pass filter's time-constant
            // and dT, the event delivery rate

            final float alpha = 0.8f;
            if (!gravitySet) {
                gravity[1] = sensorEvent.values[1];
                gravitySet = true;
            }

            // Isolate the force of gravity with the low-pass filter.
            gravity[1] = alpha * gravity[1] + (1 - alpha) * sensorEvent.values[1];


            // Remove gravity contribution with the high-pass filter.
            linacc[1] = sensorEvent.values[1] - gravity[1];

        }
        if (mySensor.getType() == Sensor.TYPE_PROXIMITY) {

            pro = (int) sensorEvent.values[0];

        }

        // Only accelerometer events run the test, so a proximity event never acts on an old linacc
        // value. With limit 2.0 and gravity[1] settled at 9.8, a reading of 12.3 moves gravity[1]
        // to 10.3 and gives linacc[1] 2.0, which passes; a downward jolt gives a negative value
        // and never passes.
        if(!pm.isScreenOn() && pro > 0  && mySensor.getType() == Sensor.TYPE_ACCELEROMETER && linacc[1] >= limit)
        {
            // This local lock hides the field wl and is left to its 500 ms timeout, so the partial
            // lock stays held.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");


            wl.acquire(500);




        }



    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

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


        sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

        motionSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        proxSensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Each start registers both listeners again; the single unregister call in onDestroy
        // removes this listener from every sensor.
        sm.registerListener(this, motionSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sm.registerListener(this, proxSensor, SensorManager.SENSOR_DELAY_NORMAL);

        PendingIntent pending = PendingIntent.getActivity(ScreenOffService.this, 0, new Intent(ScreenOffService.this, MainActivity.class), 0);
        Notification serviceNotification = new NotificationCompat.Builder(this)
          .setSmallIcon(R.drawable.ic_logo_notification)
          .setContentTitle("Pick to wake")
          .setContentText("You have enabled the service")
          .setAutoCancel(true)
          .setOngoing(true)
          .setContentIntent(pending)
          .build();


        startForeground(1, serviceNotification);

        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {

        // Removes both sensor listeners and the unlock receiver, and releases the partial wake lock.
        sm.unregisterListener(this);
        wl.release();

          unregisterReceiver(mReceiver);




    }


}
