/*
 * Shows the splash layout, then a background thread waits three seconds, opens MainActivity and
 * closes this screen; a helper checks running services by class name.
 */
package ankit.developer.unknowns.screenwakeupapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;

public class Splash1 extends Activity {
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.splash);
		Thread splashThread = new SplashDelayThread();
		splashThread.start();
	}

	class SplashDelayThread extends Thread {

		@Override
		public void run() {
			try {

				getSharedPreferences("screenwake", MODE_PRIVATE);

				// 3 * 1000 ms is three seconds, slept off the UI thread so the splash stays drawn.
				sleep(3 * 1000);

				startActivity(new Intent(getBaseContext(), MainActivity.class));
				// Finishing removes the splash from the back stack.
				finish();
			} catch (Exception e) {

			}

		}

	}

	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// Matches on the fully qualified class name.
			if (serviceClass.getName()
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
