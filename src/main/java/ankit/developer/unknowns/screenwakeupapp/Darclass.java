/*
 * Empty device admin receiver that ScreenOff names as its admin component.
 */
package ankit.developer.unknowns.screenwakeupapp;

import android.app.admin.DeviceAdminReceiver;

public class Darclass extends DeviceAdminReceiver {
}
