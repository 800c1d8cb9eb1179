/*
 * Sends real broadcasts through the application so that they reach the manifest receiver, then
 * drains the main looper and reads back what the shadows recorded: started and stopped services,
 * posted notifications, and whether any MediaPlayer is playing. Before each test, the setup leaves
 * a sticky battery state of 15 out of 100 and gives the default notification sound playable media
 * info. It also records every MediaPlayer that gets created and raises the ring volume. The int
 * "set" in the "screenwake" file gates every reaction, "batlow" records a service held on low
 * battery, and the default-preferences boolean "bat" turns on the low-battery notification.
 */
package ankit.developer.unknowns.screenwakeupapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Boot, battery low and power connected reach ReceiverBroadcast through the manifest (J11 to J13). */
@RunWith(RobolectricTestRunner.class)
public class ReceiverBroadcastTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file the assertions read back; the receiver's effects are checked through its keys "set"
     * and "batlow".
     */
    private final SharedPreferences prefs = app.getSharedPreferences("screenwake", Context.MODE_PRIVATE);
    /**
     * Filled by the create listener, so it holds a shadow for every MediaPlayer made during the
     * test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUpHost() {
        // Sticky, so a later read of the battery state gets level 15 of scale 100; the low-battery
        // test expects this as "15%".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Gives the default notification sound a duration of 1000 ms and a preparation delay of 0;
        // without media info, ShadowMediaPlayer rejects that data source.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A ringtone plays only while the ring volume is up.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    /**
     * Idling the main looper runs the receiver work queued by sendBroadcast, so its effects are in
     * place before any assertion.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStarted() {
        // Each call consumes one intent from the shadow's queue, so consecutive calls return the
        // services in the order they were started.
        Intent intent = shadowOf(app).getNextStartedService();
        // The short class name is relative to the package, which is why the tests expect
        // ".MyService".
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    private String nextStopped() {
        Intent intent = shadowOf(app).getNextStoppedService();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private boolean ringing() {
        for (ShadowMediaPlayer player : players) {
            // isReallyPlaying is true only for a player in the started state, so a prepared but
            // unstarted ringtone does not count.
            if (player.isReallyPlaying()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bootStartsEnabledService() {
        // commit() writes synchronously, so the value is stored before the broadcast is sent.
        prefs.edit().putInt("set", 1).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(".MyService", nextStarted());
    }

    @Test
    public void batteryLowNotifiesRingsAndHoldsBothServices() {
        prefs.edit().putInt("set", 1).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bat", true).commit();
        broadcast(Intent.ACTION_BATTERY_LOW);
        Notification notification = notifications().get(0);
        assertEquals("Battery Saver Mode", notification.extras.getString(Notification.EXTRA_TITLE));
        // The 15 comes from the sticky battery broadcast: level 15 of scale 100.
        assertEquals("Service held on low battery level: 15%",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(ringing());
        assertEquals(1, prefs.getInt("batlow", -1));
        // The stop queue is ordered: MyService must be stopped before ScreenOffService.
        assertEquals(".MyService", nextStopped());
        assertEquals(".ScreenOffService", nextStopped());
    }

    @Test
    public void batteryLowWithBatOffOnlyRings() {
        prefs.edit().putInt("set", 1).commit();
        broadcast(Intent.ACTION_BATTERY_LOW);
        assertTrue(notifications().isEmpty());
        assertTrue(ringing());
        // -1 is only the default, so this shows that "batlow" is never written when "bat" is off.
        assertEquals(-1, prefs.getInt("batlow", -1));
        assertNull(nextStopped());
    }

    @Test
    public void powerConnectedBringsBackServiceHeldOnLowBattery() {
        // A "batlow" of 1 stands for a service held by an earlier low-battery event.
        prefs.edit().putInt("set", 1).putInt("batlow", 1).commit();
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertEquals(0, prefs.getInt("batlow", -1));
        assertEquals(".MyService", nextStarted());

        // The first broadcast cleared "batlow" to 0, so this second one starts nothing; the flag,
        // not the charger alone, triggers the restart.
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertNull(nextStarted());
    }

    @Test
    public void nothingHappensUnlessSetIsOne() {
        // With "batlow" 1 and "bat" true, every broadcast below would act, so "set" 0 is the only
        // thing stopping them.
        prefs.edit().putInt("set", 0).putInt("batlow", 1).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bat", true).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        broadcast(Intent.ACTION_POWER_CONNECTED);
        broadcast(Intent.ACTION_BATTERY_LOW);
        assertNull(nextStarted());
        assertNull(nextStopped());
        assertTrue(notifications().isEmpty());
        // "batlow" keeps its seeded 1 because power connected did nothing.
        assertEquals(1, prefs.getInt("batlow", -1));
    }
}
