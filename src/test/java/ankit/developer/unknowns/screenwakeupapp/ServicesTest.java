/*
 * Starts services through ServiceController, feeds them synthetic sensor events through the
 * SensorManager shadow, sends broadcasts, and reads ShadowPowerManager's wake locks. A screen wake
 * counts only when the latest wake lock has exactly the FULL_WAKE_LOCK | ACQUIRE_CAUSES_WAKEUP
 * flags; each service also takes a lock at start, which is captured right after start and must be
 * released on destroy. wakes() runs one complete scenario per call: it sets the sensitivity, sets
 * the screen state, gives a proximity reading, a resting reading and one motion reading, and
 * destroys the service. The threshold tests are built from those calls.
 */
package ankit.developer.unknowns.screenwakeupapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The services and the receivers they register (J7 to J10, J15), with the wake rules. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static final int ACCELEROMETER = Sensor.TYPE_ACCELEROMETER;
    private static final int GYROSCOPE = Sensor.TYPE_GYROSCOPE;
    private static final int PROXIMITY = Sensor.TYPE_PROXIMITY;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("screenwake", Context.MODE_PRIVATE);
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);

    @Before
    public void addSensors() {
        for (int type : new int[] {ACCELEROMETER, GYROSCOPE, PROXIMITY}) {
            // The three sensors are added before each test, so getDefaultSensor returns them and
            // the services can register listeners for them.
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
    }

    private static <T extends Service> ServiceController<T> start(Class<T> type) {
        // The intent names the service explicitly; startCommand(0, 1) delivers it with flags 0 and
        // start id 1, as on a first start.
        return Robolectric.buildService(type, new Intent(RuntimeEnvironment.getApplication(), type))
                .create().startCommand(0, 1);
    }

    private void sense(int type, float... values) {
        Sensor sensor = sensors.getDefaultSensor(type);
        // The event reaches only listeners registered for this sensor, and its timestamp is fixed
        // at 1.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build(), sensor);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean registered(Class<? extends BroadcastReceiver> type, String action) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Both the receiver class and the filter's action must match, so the same receiver
            // registered for another action does not count.
            if (type.isInstance(wrapper.broadcastReceiver) && wrapper.intentFilter.hasAction(action)) {
                return true;
            }
        }
        return false;
    }

    /** The wake lock that a wake takes, or null when the screen was not woken. */
    private static PowerManager.WakeLock wakeLock() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        int wake = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
        // Reads the lock's private mFlags; exact equality excludes the start-up lock and any lock
        // with other flags, and the lock is returned whether or not it is still held.
        return lock != null && (int) ReflectionHelpers.getField(lock, "mFlags") == wake ? lock : null;
    }

    /** Starts the service, plays a proximity reading, a resting reading then one motion reading, and tells whether it woke. */
    private boolean wakes(Class<? extends Service> type, int sensitivity, boolean screenOn, float proximity,
                          int motion, float... values) {
        // Written before the service starts, so the value is in place whenever the service reads
        // it.
        prefs.edit().putInt("sensitivity", sensitivity).commit();
        ServiceController<? extends Service> service = start(type);
        // Set after start: false means the screen is off, and true stands for a lit screen.
        shadowOf(power).setIsInteractive(screenOn);
        // Clears the lock taken at start, so any lock found afterwards came from the readings.
        ShadowPowerManager.clearWakeLocks();
        // 5 leaves proximity uncovered; the blocking test passes 0 for a covered sensor.
        sense(PROXIMITY, proximity);
        sense(motion, 0, 0, 0);
        sense(motion, values);
        // Destroyed before the check, which works because wakeLock() tests only that the wake lock
        // was taken, not that it is still held.
        service.destroy();
        return wakeLock() != null;
    }

    private static String title(Service service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification must use id 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void myServiceRunsInForegroundAndListensForScreenOff() {
        ServiceController<MyService> service = start(MyService.class);
        assertEquals("Screen Wake Up", title(service.get()));
        assertTrue(registered(ScreenOffBroadcastReceiver.class, Intent.ACTION_SCREEN_OFF));
        service.destroy();
        // Destroy must unregister the screen-off receiver.
        assertFalse(registered(ScreenOffBroadcastReceiver.class, Intent.ACTION_SCREEN_OFF));
    }

    @Test
    public void screenOffSwapsMyServiceForScreenOffService() {
        prefs.edit().putInt("set", 1).commit();
        start(MyService.class);
        broadcast(Intent.ACTION_SCREEN_OFF);
        // Screen off starts ScreenOffService and stops MyService.
        assertEquals(ScreenOffService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void liftWakesTheScreenForHalfASecond() {
        ServiceController<ScreenOffService> service = start(ScreenOffService.class);
        // Captured right after start, before any wake lock replaces it as the latest, so it can be
        // checked for release on destroy.
        PowerManager.WakeLock partial = ShadowPowerManager.getLatestWakeLock();
        assertEquals("Pick to wake", title(service.get()));
        assertTrue(shadowOf(sensors).hasListener(service.get(), sensors.getDefaultSensor(ACCELEROMETER)));
        assertTrue(shadowOf(sensors).hasListener(service.get(), sensors.getDefaultSensor(PROXIMITY)));
        assertTrue(registered(ScreenOnBroadcastReceiver.class, Intent.ACTION_USER_PRESENT));

        shadowOf(power).setIsInteractive(false);
        // With no earlier reading, 9.8 does not wake; the next reading, 3.0 higher on the same
        // axis, does.
        sense(ACCELEROMETER, 0, 9.8f, 0);
        assertNull(wakeLock());
        sense(ACCELEROMETER, 0, 12.8f, 0);
        PowerManager.WakeLock lock = wakeLock();
        assertTrue(lock.isHeld());
        // Moving the main looper clock 501 ms runs the delayed release, so the wake lock is held
        // for no more than about half a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(501));
        assertFalse(lock.isHeld());

        service.destroy();
        // Destroy must unregister every sensor listener, not just one of them.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertFalse(registered(ScreenOnBroadcastReceiver.class, Intent.ACTION_USER_PRESENT));
        assertFalse(partial.isHeld());
    }

    @Test
    public void unlockSwapsScreenOffServiceForMyService() {
        prefs.edit().putInt("set", 1).commit();
        start(ScreenOffService.class);
        broadcast(Intent.ACTION_USER_PRESENT);
        assertEquals(ScreenOffService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void receiversOfTheServicesDoNothingUnlessSetIsOne() {
        prefs.edit().putInt("set", 0).commit();
        start(MyService.class);
        start(ScreenOffService.class);
        broadcast(Intent.ACTION_SCREEN_OFF);
        broadcast(Intent.ACTION_USER_PRESENT);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void turnWakesTheScreen() {
        ServiceController<Battery> service = start(Battery.class);
        PowerManager.WakeLock partial = ShadowPowerManager.getLatestWakeLock();
        assertEquals("Pick to wake", title(service.get()));
        assertTrue(shadowOf(sensors).hasListener(service.get(), sensors.getDefaultSensor(GYROSCOPE)));
        assertTrue(shadowOf(sensors).hasListener(service.get(), sensors.getDefaultSensor(PROXIMITY)));

        shadowOf(power).setIsInteractive(false);
        sense(GYROSCOPE, 2.0f, 0, 0);
        PowerManager.WakeLock lock = wakeLock();
        assertTrue(lock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(501));
        assertFalse(lock.isHeld());
        service.destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertFalse(partial.isHeld());
    }

    @Test
    public void sensitivitySetsTheLiftNeeded() {
        // Sensitivity 1, 2, 3 give 2.0, 1.5, 1.0; a lift from rest counts for 0.8 of itself.
        assertFalse(wakes(ScreenOffService.class, 1, false, 5, ACCELEROMETER, 0, 2.4f, 0));
        // Traced through the 0.8 factor: 2.4 × 0.8 = 1.92 stays under 2.0 while 2.6 × 0.8 = 2.08
        // passes; around 1.5 the values are 1.44 and 1.56; around 1.0 they are 0.96 and 1.04.
        assertTrue(wakes(ScreenOffService.class, 1, false, 5, ACCELEROMETER, 0, 2.6f, 0));
        assertFalse(wakes(ScreenOffService.class, 2, false, 5, ACCELEROMETER, 0, 1.8f, 0));
        assertTrue(wakes(ScreenOffService.class, 2, false, 5, ACCELEROMETER, 0, 1.95f, 0));
        assertFalse(wakes(ScreenOffService.class, 3, false, 5, ACCELEROMETER, 0, 1.2f, 0));
        assertTrue(wakes(ScreenOffService.class, 3, false, 5, ACCELEROMETER, 0, 1.3f, 0));
    }

    @Test
    public void sensitivitySetsTheTurnNeeded() {
        // Sensitivity 3, 2, 1 give 2.0, 2.5, 3.
        assertFalse(wakes(Battery.class, 3, false, 5, GYROSCOPE, 1.9f, 0, 0));
        // A turn exactly equal to the threshold wakes, so the comparison includes the threshold
        // itself; 0.1 below it, or 0.1 below 2.5 and 3.0, does not.
        assertTrue(wakes(Battery.class, 3, false, 5, GYROSCOPE, 2.0f, 0, 0));
        assertFalse(wakes(Battery.class, 2, false, 5, GYROSCOPE, 2.4f, 0, 0));
        assertTrue(wakes(Battery.class, 2, false, 5, GYROSCOPE, 2.5f, 0, 0));
        assertFalse(wakes(Battery.class, 1, false, 5, GYROSCOPE, 2.9f, 0, 0));
        assertTrue(wakes(Battery.class, 1, false, 5, GYROSCOPE, 3.0f, 0, 0));
    }

    @Test
    public void coveredProximityOrLitScreenBlocksTheWake() {
        // 9.8 and 9 are above every threshold, so only the covered proximity (0) or the lit screen
        // (true) can stop these wakes.
        assertFalse(wakes(ScreenOffService.class, 1, false, 0, ACCELEROMETER, 0, 9.8f, 0));
        assertFalse(wakes(ScreenOffService.class, 1, true, 5, ACCELEROMETER, 0, 9.8f, 0));
        assertFalse(wakes(Battery.class, 3, false, 0, GYROSCOPE, 9f, 0, 0));
        assertFalse(wakes(Battery.class, 3, true, 5, GYROSCOPE, 9f, 0, 0));
    }
}
