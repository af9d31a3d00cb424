/*
 * Drives the background pedometer the way Unity and Android would. The receiver's static calls
 * start and stop counting, and the test builds the service from the intent the receiver asked
 * Android to start. Fake accelerometer events then play the walk. Messages to Unity are read back
 * from the log through sent(), so each assertion checks the exact sequence Unity would receive.
 * setUp fixes the object name and the update interval before every test, and giveAccelerometer
 * must run before start for any service to be launched.
 */
package com.velvovan.DCPedometer;

import static com.velvovan.UnityMessages.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velvovan.DCPedometer")
public class BackgroundPedometerTest {
    /**
     * Prefix of each step message: the object name given to initialize, then the method Unity
     * receives.
     */
    private static final String STEPS = "Pedometer.BackgroundStepsDetected: ";

    private Activity activity;
    private SensorManager sensorManager;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        sensorManager = activity.getApplication().getSystemService(SensorManager.class);
        // The first argument is the object name that prefixes every message; the remaining values
        // are shared by every test here.
        BackgroundAccelerometerReceiver.initialize("Pedometer", 0.2f, 1.0f, 1.0f, 10.0f);
        // Readings in walk arrive 50 ms apart, which passes this interval;
        // readingsSoonerThanTheUpdateIntervalAreDropped raises it to 1.0 so the same readings are
        // dropped.
        BackgroundAccelerometerReceiver.setAccelerometerUpdateInterval(0.033f);
    }

    /**
     * Both the package feature flag and a registered sensor are needed: the receiver checks the
     * feature before starting anything, and the events in walk come from the default
     * accelerometer.
     */
    private void giveAccelerometer() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Starts as Unity does, then creates and starts the service as Android would. */
    private ServiceController<BackgroundAccelerometerService> start() {
        // The receiver only asks Android to start the service; Robolectric records that intent
        // without running the service, so the next lines check it and build the service from it.
        BackgroundAccelerometerReceiver.startAccelerometerUpdates();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(BackgroundAccelerometerService.class.getName(), started.getComponent().getClassName());
        // create then startCommand with flags 0 and start id 1 replay the service's start; the
        // returned controller lets a test destroy it later.
        return Robolectric.buildService(BackgroundAccelerometerService.class, started).create().startCommand(0, 1);
    }

    /** Readings 50 ms apart: a jolt of 10 m/s² on z, then eight still ones, make one step. */
    private void walk(int steps) {
        // Each step is nine readings, 450 ms in all; walk(3) gives 27 readings and, in
        // countsStepsAndSendsTheTotalOnStop, the messages 1, 2 and 3.
        for (int step = 0; step < steps; step++) {
            for (int i = 0; i < 9; i++) {
                // Advancing the main looper clock first puts 50 ms between readings, so they clear
                // the update interval.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                        .setValues(new float[] {0, 0, i == 0 ? 10 : 0})
                        .build());
                // Runs anything the event handling posted to the main thread before the next
                // reading arrives.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void countsStepsAndSendsTheTotalOnStop() {
        giveAccelerometer();
        ServiceController<BackgroundAccelerometerService> service = start();
        walk(3);
        BackgroundAccelerometerReceiver.stopAccelerometerUpdates();

        // One message per step with the running count, then one more with the total when updates
        // stop.
        assertEquals(Arrays.asList(STEPS + "1", STEPS + "2", STEPS + "3", STEPS + "3"), sent());
        assertEquals(BackgroundAccelerometerService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // Stopping only asks Android to stop the service; destroying it must unregister its sensor
        // listener, so a later walk reaches nothing and the count stays at 4.
        service.destroy();
        assertFalse(shadowOf(sensorManager).hasListener(service.get()));
        walk(1);
        assertEquals(4, sent().size());
    }

    @Test
    public void withoutAnAccelerometerReportsAnErrorAndStartsNothing() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, false);
        BackgroundAccelerometerReceiver.startAccelerometerUpdates();

        // The error goes to the same object under its own method name, and no service intent is
        // recorded.
        assertEquals(Collections.singletonList("Pedometer.BackgroundError: Accelerometer not available"), sent());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void suppressionSilencesStepsAndStopUntilTheNextStart() {
        giveAccelerometer();
        start();
        // Suppression silences both the per-step messages and the total sent on stop.
        BackgroundAccelerometerReceiver.setSuppressBackgroundUpdateMessage(true);
        walk(2);
        BackgroundAccelerometerReceiver.stopAccelerometerUpdates();
        assertTrue(sent().isEmpty());

        // A fresh start clears suppression and restarts the count, so one step reports 1 and the
        // stop total is also 1.
        start();
        walk(1);
        BackgroundAccelerometerReceiver.stopAccelerometerUpdates();
        assertEquals(Arrays.asList(STEPS + "1", STEPS + "1"), sent());
    }

    @Test
    public void readingsSoonerThanTheUpdateIntervalAreDropped() {
        giveAccelerometer();
        BackgroundAccelerometerReceiver.setAccelerometerUpdateInterval(1.0f);
        start();
        // With a 1.0 interval, readings 50 ms apart are dropped and no step is counted; stopping
        // still sends the total, here 0.
        walk(1);
        BackgroundAccelerometerReceiver.stopAccelerometerUpdates();

        assertEquals(Collections.singletonList(STEPS + "0"), sent());
    }

    @Test
    public void isActiveWhileTheServiceRuns() {
        // isAccelerometerActive goes by the system's running-service list, not by anything the
        // receiver started: nothing runs yet, then listing the service alone makes it true.
        assertFalse(BackgroundAccelerometerReceiver.isAccelerometerActive());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, BackgroundAccelerometerService.class);
        shadowOf(activity.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        assertTrue(BackgroundAccelerometerReceiver.isAccelerometerActive());
    }
}
