/*
 * When set is 1 and the action is user-present, stops ScreenOffService and starts MyService, so
 * after an unlock the app goes back to waiting for screen-off.
 */
package ankit.developer.unknowns.screenwakeupapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ScreenOnBroadcastReceiver extends  BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    final SharedPreferences prefs = context.getSharedPreferences(
      "screenwake", Context.MODE_PRIVATE);

    final int set = prefs.getInt("set", -1);
    if(set==1 && intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
      context.stopService(new Intent(context, ScreenOffService.class));
      context.startService(new Intent(context, MyService.class));
    }
  }
}
