/*
 * Main screen that turns the wake feature on and off, shows ads and offers contact, rate, share
 * and exit menu items. The toggle button checks whether MyService is running, starts or stops it,
 * and writes set and back to the screenwake preferences; set gates every receiver that restarts
 * the services, and back steers what onBackPressed does. Button drawable and status text come from
 * the running state in onCreate and are updated on each click.
 */
package ankit.developer.unknowns.screenwakeupapp;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity {

  ServiceConnection conn;
  Context context = this;
  Button start;
  Button stop;
  /**
   * Static field reassigned in each onCreate to the newly inflated time view.
   */
  public static TextView textView;
  SharedPreferences.Editor editor;


  BroadcastReceiver mReceiver = new ReceiverBroadcast();
  /**
   * Integer percentage from getBatteryPercentage: level 45 of scale 100 gives 45, level 3 of scale
   * 4 gives 75; without a valid level and positive scale it becomes -1.
   */
  int batteryLevel = 0;
  int toggle=0;
  SharedPreferences preferences;
  ImageView status;
  ImageView setting;

  /**
   * Reads the battery level into batteryLevel once. The receiver unregisters itself on its first
   * delivery, which is the sticky battery broadcast.
   */
  private void getBatteryPercentage() {

    BroadcastReceiver batLevelReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        context.unregisterReceiver(this);
        int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int level = -1;
        if (currentLevel >= 0 && scale > 0) {
          level = (currentLevel * 100) / scale;
        }
        batteryLevel = level;

      }
    };
    IntentFilter batLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    registerReceiver(batLevelReceiver, batLevelFilter);
  }
  public static final String TAG = MainActivity.class.getName();
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    textView = (TextView) findViewById(R.id.time);

    start = (Button) findViewById(R.id.button);

    /**
     * Obtain service status and update the var
     */
    if (isMyServiceRunning(MyService.class)) {
      start.setBackgroundResource(R.drawable.disablee);
      textView.setText("Pick your phone to wake the screen!");



    } else {
      start.setBackgroundResource(R.drawable.enablee);
      textView.setText("Click enable to start the service");
    }

    /**
     * Listening to a service start/stop.
     */
    start.setOnClickListener(new ToggleServiceClickListener());

    AdView mAdView = (AdView) findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder()
            .build();
    mAdView.loadAd(adRequest);

    // Ads are initialized with the app id and the interstitial gets its unit id before its first
    // load request.
    MobileAds.initialize(this, getString(R.string.adsappid));
    mInterstitialAd = new InterstitialAd(this);
    mInterstitialAd.setAdUnitId(getString(R.string.adsunitidinst));
    requestNewInterstitial();

  }

    private InterstitialAd mInterstitialAd;
    private SensorManager mSensorManager;
    private void showInterstitial() {

        // Shows only an ad that has finished loading; if the request from onCreate is still
        // pending, the menu action goes ahead with no ad.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
    private void requestNewInterstitial() {
        AdRequest adRequestInt = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequestInt);
    }

    @Override
    public void onBackPressed() {
        SharedPreferences prefs = getSharedPreferences("screenwake", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        final int set = prefs.getInt("set", -1);
        int back = prefs.getInt("back", -1);
        // Enabling writes back 3, so the first back press turns it into 1; on a later visit with
        // set still 1, back stops and restarts MyService before leaving. Disabling writes back 2
        // and set 0, so back only leaves.
        if (set == 1 && back == 1) {
            Intent i = new Intent(MainActivity.this, MyService.class);
            stopService(i);
            // Stop comes before start so MyService runs onDestroy and onCreate again, re-reading
            // the sensitivity preference.
            startService(i);
            super.onBackPressed();
        } else if (back == 3) {
            editor.putInt("back", 1);
            editor.commit();
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

  /**
   * Test service running status
   *
   * @param serviceClass Service class name
   * @return returns T=running F=not
   */
  private boolean isMyServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // Matches by fully qualified class name against every running service the system reports.
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.contact:
          // Contact and share each try the interstitial first, then open a chooser over their send
          // intent.
          showInterstitial();
        Intent Email = new Intent(Intent.ACTION_SEND);
        Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@screenwake.example"});
        Email.putExtra(Intent.EXTRA_SUBJECT, "App Review");
        Email.setType("message/rfc822");
        startActivity(Intent.createChooser(Email, "Choose an Email client :"));
        break;

      case R.id.rateus:
        startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=com.example.screenwakeupapp")));
        break;
      // Finishing the activity leaves any started service running.
      case R.id.exit:
        finish();
        break;
      case R.id.share:
          showInterstitial();
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Screen Wake Up");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.screenwakeupapp");
        startActivity(Intent.createChooser(sharingIntent, "Share via"));

    }

    // Every branch falls through to the superclass result, so handled items still return its
    // value.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Listener responsible for in-app (material) icon and TextView update
   */
  class ToggleServiceClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      if (isMyServiceRunning(MyService.class)) {
        SharedPreferences.Editor prefsback = getSharedPreferences("screenwake", Context.MODE_PRIVATE).edit();
        prefsback.putInt("back", 2);
        // set 0 makes the screen-off, unlock, boot and power receivers skip their restarts once
        // MyService stops.
        prefsback.putInt("set", 0);
        prefsback.commit();

        stopService(new Intent(MainActivity.this, MyService.class));
        start.setBackgroundResource(R.drawable.enablee);
        textView.setText("Click enable to start the service");
      } else {
        editor = getSharedPreferences("screenwake", Context.MODE_PRIVATE).edit();
        // Both values are committed before startService, so a screen-off broadcast right after the
        // start already finds set at 1.
        editor.putInt("set", 1);
        editor.commit();
        editor.putInt("back", 3);
        editor.commit();
        startService(new Intent(MainActivity.this, MyService.class));
        start.setBackgroundResource(R.drawable.disablee);
        textView.setText("Pick your phone to wake the screen");
      }
    }
  }
}
