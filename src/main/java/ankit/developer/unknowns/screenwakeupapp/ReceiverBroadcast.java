/*
 * Reacts to boot, charger connection and low battery, and only when set is 1 in the screenwake
 * preferences. Boot starts MyService; low battery reads the level, may post a notification and
 * play a sound, and when the bat setting is on stops both wake services and records batlow; the
 * next charger connection clears batlow and starts MyService again. Other actions are ignored.
 */
package ankit.developer.unknowns.screenwakeupapp;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

public class ReceiverBroadcast extends BroadcastReceiver
{
    private static final String TAG = "RestartServiceReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW) || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            SharedPreferences prefs = context.getSharedPreferences("screenwake", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            int set = prefs.getInt("set", -1);
            if (set == 1 && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                context.startService(new Intent(context, MyService.class));
            }
            if (set == 1 && intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                // batlow becomes 1 only at a low-battery stop, so plugging in restarts the service
                // once per such stop and not when it was never stopped.
                int batlow = prefs.getInt("batlow", -1);
                if (batlow == 1) {
                    prefsEditor.putInt("batlow", 0);
                    prefsEditor.commit();
                    context.startService(new Intent(context, MyService.class));
                }
            }
            if (set == 1 && intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                // Registering a null receiver returns the sticky battery intent without keeping a
                // registration.
                Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                // Level 14 with scale 100 gives 14.0, shown as 14%; the int cast truncates, so
                // level 149 of scale 1000 gives 14.9, also shown as 14%.
                float percent = (float) (level * 100) / batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                String batt = ((int) percent) + "%";
                // notify, ring and bat come from the default shared preferences, not the
                // screenwake file.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                boolean notify = settings.getBoolean("notify", true);
                boolean ring = settings.getBoolean("RingTone_Notification", true);
                boolean bat = settings.getBoolean("bat", false);
                // The notification needs both notify and bat, and bat defaults to false.
                if (notify && bat) {
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Battery Saver Mode").setContentText("Service held on low battery level: " + batt);
                    // Notification id 0 makes each low-battery post replace the previous one.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(resultPendingIntent);
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, mBuilder.build());
                }
                // The sound depends only on ring, which defaults to true, so it plays even when
                // bat is off.
                if (ring) {
                    RingtoneManager.getRingtone(context.getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
                }
                if (bat) {
                    // batlow is committed before the stops so the charger branch can bring the
                    // service back later.
                    prefsEditor.putInt("batlow", 1);
                    prefsEditor.commit();
                    context.stopService(new Intent(context, MyService.class));
                    context.stopService(new Intent(context, ScreenOffService.class));
                }
            }
        }
    }

    /**
     * Scans the running services for MyService by class name.
     */
    private boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MyService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
