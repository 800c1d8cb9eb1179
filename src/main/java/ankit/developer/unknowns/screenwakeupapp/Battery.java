/*
 * Holds a partial wake lock from onCreate to onDestroy and, once onStartCommand registers the
 * gyroscope and proximity listeners, lights the screen briefly when it is off, the proximity
 * reading is above 0 and the last x-axis rotation rate reaches limit. onDestroy removes the
 * listeners and releases the lock, so it expects both earlier calls to have run. The threshold
 * comes from the sensitivity value in the screenwake preferences.
 */
package ankit.developer.unknowns.screenwakeupapp;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

public class Battery extends Service implements SensorEventListener {

    SensorManager sm;
    Sensor motionSensor;
    Sensor proxSensor;
    float[] gravity = new float[3];
    int primaryFlag;
    int secondaryFlag;
    /**
     * Wake threshold in rad/s for gyroscope values[0]; onCreate keeps 2.0 for the default
     * sensitivity 3, sets 2.5 for 2 and 3 for 1, so a lower setting needs a faster turn.
     */
    double limit=2.0;
    float[] linacc = new float[3] ;
    /**
     * Last proximity reading cut to int; it starts at 5 so waking is not blocked before the first
     * proximity event, and a reading below 1, such as 0.5, becomes 0 and blocks it.
     */
    int pro=5;
    /**
     * Last gyroscope x-axis rate; it stays until the next gyroscope event, so a proximity event
     * can also pass the wake test using a rate read earlier.
     */
    double val=0;
    PowerManager.WakeLock wl;



    @Override
    public void onCreate() {
        sendBroadcast(new Intent("YouWillNeverKillMe"));
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        // The partial lock keeps the CPU running after the screen turns off so sensor events keep
        // arriving.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tag");
        wl.acquire();
        int sensitivity_val = getSharedPreferences("screenwake", Context.MODE_PRIVATE).getInt("sensitivity", 3);
        if (sensitivity_val == 2) {
            limit = 2.5;
        }
        if (sensitivity_val == 1) {
            limit = 3;
        }
    }



    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        Sensor mySensor = sensorEvent.sensor;

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        if (mySensor.getType() == Sensor.TYPE_PROXIMITY) {
            pro = (int) sensorEvent.values[0];
        }
        if (mySensor.getType() == Sensor.TYPE_GYROSCOPE) {
            val = sensorEvent.values[0];
        }
        if(!pm.isScreenOn() && pro > 0 && val >= limit)
        {
            // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on instead of only
            // keeping it on. The timed acquire releases it by itself after 500 ms.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
            wl.acquire(500);
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor , int accuracy){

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
        sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        motionSensor = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);


        sm.registerListener(this, motionSensor, SensorManager.SENSOR_DELAY_NORMAL);
        proxSensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);


        sm.registerListener(this, proxSensor, SensorManager.SENSOR_DELAY_NORMAL);


        Notification serviceNotification = new NotificationCompat.Builder(this)
          .setSmallIcon(R.mipmap.ic_launcher)
          .setContentTitle("Pick to wake")
          .setContentText("You have enabled the service")
          .setAutoCancel(true)
          .setOngoing(true)
          .setContentIntent(PendingIntent.getActivity(Battery.this, 0, new Intent(Battery.this, MainActivity.class), 0))
          .build();

        startForeground(1, serviceNotification);

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, which registers the sensors anew.
        return START_STICKY;
    }



    @Override
    public void onDestroy() {

        sm.unregisterListener(this);
        wl.release();


    }


}
