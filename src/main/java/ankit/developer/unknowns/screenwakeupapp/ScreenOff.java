/*
 * Activity that locks the device at once when Darclass is an active device admin; otherwise it
 * opens the system screen to grant admin rights and records uninstall as 1. Both branches close
 * the activity right after through super.onBackPressed.
 */
package ankit.developer.unknowns.screenwakeupapp;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class ScreenOff extends Activity {


    protected static final int REQUEST_ENABLE = 0;
    /**
     * Static, so the manager and component from the latest onCreate stay reachable without an
     * instance.
     */
    static DevicePolicyManager devicePolicyManager;
    static ComponentName adminComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adminComponent = new ComponentName(this, Darclass.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager.isAdminActive(adminComponent)) {

            devicePolicyManager.lockNow();
            super.onBackPressed();


        } else {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            startActivityForResult(intent, REQUEST_ENABLE);
            SharedPreferences.Editor prefs = getSharedPreferences(
                    "screenwake", Context.MODE_PRIVATE).edit();

            // uninstall is set to 1 whenever admin rights are requested, whether or not the user
            // grants them.
            prefs.putInt("uninstall", 1);
            prefs.commit();
            super.onBackPressed();

        }
    }
}
