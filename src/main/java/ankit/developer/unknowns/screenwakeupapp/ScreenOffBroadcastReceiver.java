/*
 * On any broadcast with set at 1, starts ScreenOffService and then stops MyService, handing wake
 * detection to the accelerometer service; MyService registers it for screen-off only, so no action
 * check is made.
 */
package ankit.developer.unknowns.screenwakeupapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ScreenOffBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    final SharedPreferences prefs = context.getSharedPreferences(
      "screenwake", Context.MODE_PRIVATE);
    int set=prefs.getInt("set",-1);
   if (set==1) {
      context.startService(new Intent(context, ScreenOffService.class));
      context.stopService(new Intent(context, MyService.class));
    }
  }
}
