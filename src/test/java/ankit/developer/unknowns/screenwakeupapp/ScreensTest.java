/*
 * Builds each activity fresh with Robolectric and checks its results through shadows: the
 * R.id.time text, the resource id the button background came from, the "set" and "back"
 * preferences, and the activity and service intents recorded. MyService counts as running only
 * when the ActivityManager shadow lists it, so the tests fake that list to switch the main screen
 * between states. The lock-screen tests differ only in whether Darclass is registered as an active
 * device admin. A separate ad check reads private fields of the ad classes by reflection to show
 * that requests were made.
 */
package ankit.developer.unknowns.screenwakeupapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.google.android.gms.ads.AdView;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The activities: splash, main screen, menu, back key and lock screen (J1 to J6, J14). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("screenwake", Context.MODE_PRIVATE);

    /**
     * Replaces the shadow's running-service list with one entry naming MyService; only its service
     * component is filled in.
     */
    private void setMyServiceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MyService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
    }

    private MainActivity main() {
        // A new activity on each call, so onCreate sees the current preferences and
        // running-service list.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Activity activity) {
        return ((TextView) activity.findViewById(R.id.time)).getText().toString();
    }

    private static int background(Activity activity) {
        // getCreatedFromResId gives the drawable resource the background was loaded from, which
        // can be compared with R.drawable ids.
        return shadowOf(activity.findViewById(R.id.button).getBackground()).getCreatedFromResId();
    }

    private static String classOf(Intent intent) {
        // Returns null instead of throwing when no intent was recorded, so a missing start fails
        // as an assertEquals mismatch.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void splashStartsMainAfterThreeSeconds() throws Exception {
        Activity splash = Robolectric.buildActivity(Splash1.class).setup().get();
        // The content root holds exactly one child, the inflated layout.
        assertEquals(1, ((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount());
        // Nothing has started after 1.5 s, which shows the delay is longer; the loop then allows
        // at most 5 s more, 6.5 s in all.
        Thread.sleep(1500);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        for (int i = 0; i < 50 && !splash.isFinishing(); i++) {
            Thread.sleep(100);
        }
        assertEquals(MainActivity.class.getName(), classOf(shadowOf(splash).getNextStartedActivity()));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainScreenTellsWhetherMyServiceRuns() {
        MainActivity stopped = main();
        assertEquals("Click enable to start the service", text(stopped));
        assertEquals(R.drawable.enablee, background(stopped));

        setMyServiceRunning();
        MainActivity running = main();
        // This text ends in "!", while the text set by the enable click below does not, so the two
        // paths write different strings.
        assertEquals("Pick your phone to wake the screen!", text(running));
        assertEquals(R.drawable.disablee, background(running));
    }

    @Test
    public void buttonEnablesAndDisablesMyService() {
        MainActivity activity = main();
        Button button = activity.findViewById(R.id.button);
        // From the stopped state, a click stores "set" 1 and "back" 3, starts MyService and
        // switches to the disable drawable.
        button.performClick();
        assertEquals(1, prefs.getInt("set", -1));
        assertEquals(3, prefs.getInt("back", -1));
        assertEquals(MyService.class.getName(), classOf(shadowOf(app).getNextStartedService()));
        assertEquals(R.drawable.disablee, background(activity));
        assertEquals("Pick your phone to wake the screen", text(activity));

        // Marked as running before the second click, so the button takes its disable branch: "set"
        // 0, "back" 2, and MyService stopped.
        setMyServiceRunning();
        button.performClick();
        assertEquals(0, prefs.getInt("set", -1));
        assertEquals(2, prefs.getInt("back", -1));
        assertEquals(MyService.class.getName(), classOf(shadowOf(app).getNextStoppedService()));
        assertEquals(R.drawable.enablee, background(activity));
        assertEquals("Click enable to start the service", text(activity));
    }

    @Test
    public void adsAreRequestedAndContactGoesAheadWithoutALoadedInterstitial() {
        MainActivity activity = main();
        AdView banner = activity.findViewById(R.id.adView);
        // A non-null private request field proves that the banner's loadAd was called.
        assertNotNull(ReflectionHelpers.getField(banner, "request"));
        Object interstitial = ReflectionHelpers.getField(activity, "mInterstitialAd");
        // The interstitial's unit id must equal the adsunitidinst string resource.
        assertEquals(activity.getString(R.string.adsunitidinst), ReflectionHelpers.getField(interstitial, "adUnitId"));
        assertNotNull(ReflectionHelpers.getField(interstitial, "request"));

        // The interstitial never reports loaded, because isLoaded returns false, so contact must
        // go straight on to the chooser.
        shadowOf(activity).clickMenuItem(R.id.contact);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void menuMailsRatesSharesAndExits() {
        MainActivity activity = main();
        shadowOf(activity).clickMenuItem(R.id.contact);
        // The chooser wraps the mail intent in EXTRA_INTENT, so the type and subject are read from
        // the inner intent.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("App Review", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(activity).clickMenuItem(R.id.rateus);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market", rate.getData().getScheme());

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // Share, like contact and rate, leaves the activity open; only exit finishes it.
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backRestartsEnabledServiceAndLeaves() {
        // "set" 1 and "back" 1 mean enabled with the restart armed.
        prefs.edit().putInt("set", 1).putInt("back", 1).commit();
        MainActivity activity = main();
        activity.onBackPressed();
        // The stop comes before the start, so back restarts MyService rather than just starting
        // it.
        assertEquals(MyService.class.getName(), classOf(shadowOf(app).getNextStoppedService()));
        assertEquals(MyService.class.getName(), classOf(shadowOf(app).getNextStartedService()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterEnableArmsTheRestartAndOtherStatesJustLeave() {
        // "back" 3 is the value the enable click leaves.
        prefs.edit().putInt("set", 1).putInt("back", 3).commit();
        MainActivity armed = main();
        armed.onBackPressed();
        // Back turns 3 into 1 and finishes, without touching the services.
        assertEquals(1, prefs.getInt("back", -1));
        assertTrue(armed.isFinishing());

        prefs.edit().putInt("set", 0).commit();
        MainActivity disabled = main();
        disabled.onBackPressed();
        // Still 1 from the first activity, so with "set" 0 back leaves "back" alone.
        assertEquals(1, prefs.getInt("back", -1));
        assertTrue(disabled.isFinishing());
        // Both queues are empty, which also confirms that the armed back above started and stopped
        // nothing.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void lockScreenLocksWithActiveAdmin() {
        ComponentName admin = new ComponentName(app, Darclass.class);
        // Registers Darclass as the active admin, so the lock path is taken.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        Activity activity = Robolectric.buildActivity(ScreenOff.class).setup().get();
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertTrue(activity.isFinishing());
        // -1 is the default, so "uninstall" is written only on the path without an admin.
        assertEquals(-1, prefs.getInt("uninstall", -1));
    }

    @Test
    public void lockScreenAsksForAdminWithoutOne() {
        Activity activity = Robolectric.buildActivity(ScreenOff.class).setup().get();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        // The admin request must name Darclass, the same component the lock test registers.
        assertEquals(new ComponentName(app, Darclass.class), ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(1, prefs.getInt("uninstall", -1));
        assertFalse(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertTrue(activity.isFinishing());
    }
}
