/*
 * Runs every plug-in once in a single Robolectric test and prints what Unity would receive, as a
 * runnable example with no assertions of its own. Each section first arranges the device state (a
 * sensor, permission answers, a dialog click, a cached file, a Google account), then calls the
 * plug-in, then prints. printMessages idles the main looper and prints only the messages logged
 * since its previous call, so the output stays grouped by section.
 */
package com.velvovan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.velvovan.DCPedometer.BackgroundAccelerometerReceiver;
import com.velvovan.DCPedometer.BackgroundAccelerometerService;
import com.velvovan.googleFit.HistoryStore;
import com.velvovan.nativeshare.NativeShare;
import com.velvovan.permissions.DevicePermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.time.Duration;

/**
 * Plays Unity's part: calls each plug-in once as a Unity script would, does what Android does by
 * itself on a device, and prints every message Unity gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velvovan.DCPedometer")
public class UnityHostExample {
    /**
     * Index into the cumulative message log of the first message not yet printed; sent() rebuilds
     * the whole list on each call.
     */
    private int printed = 0;

    private void printMessages() {
        // Idles first so work posted to the main thread has run and logged its messages before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (String message : UnityMessages.sent().subList(printed, UnityMessages.sent().size())) {
            System.out.println("Unity got " + message);
        }
        printed = UnityMessages.sent().size();
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The receiver and HistoryStore take no activity argument and reach the activity through
        // UnityPlayer.currentActivity, so it is set before any plug-in call.
        UnityPlayer.currentActivity = activity;

        // Pedometer: a device with an accelerometer, shaken three times.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        SensorManager sensors = activity.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Same setup as the pedometer tests: object name Pedometer, and readings 50 ms apart clear
        // the 0.033 interval.
        BackgroundAccelerometerReceiver.initialize("Pedometer", 0.2f, 1.0f, 1.0f, 10.0f);
        BackgroundAccelerometerReceiver.setAccelerometerUpdateInterval(0.033f);
        BackgroundAccelerometerReceiver.startAccelerometerUpdates();
        // The receiver only asks Android to start the service, so the example builds it from the
        // recorded intent.
        Robolectric.buildService(BackgroundAccelerometerService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1);
        // 27 readings 50 ms apart, with a jolt on every ninth, make three steps.
        for (int i = 0; i < 27; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {0, 0, i % 9 == 0 ? 10 : 0})
                    .build());
        }
        BackgroundAccelerometerReceiver.stopAccelerometerUpdates();
        printMessages();

        // Permissions: the user allows the camera and refuses the location.
        String[] wanted = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
        System.out.println("camera granted: " + DevicePermissions.isPermissionGranted(activity, wanted[0]));
        // Request code 7 comes back in the result message; idling lets the permission dialog start
        // so its intent can be answered.
        DevicePermissions.requestPermissions(activity, wanted, 7);
        shadowOf(Looper.getMainLooper()).idle();
        // Answers as the system dialog would, in the order requested: camera granted, location
        // denied.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, wanted)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        printMessages();
        // Opens this package's details screen in system settings.
        DevicePermissions.showInstalledAppDetails(activity, activity.getPackageName());
        System.out.println("opened " + shadowOf(activity).getNextStartedActivity());

        // GPS: the user presses "Settings" on the alert.
        System.out.println("GPS enabled: " + DevicePermissions.GPSEnabled(activity));
        // The alert's positive button opens location settings and reports true to Unity.
        DevicePermissions.showSettingsAlert(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        printMessages();
        System.out.println("opened " + shadowOf(activity).getNextStartedActivity());

        // Sharing: a text, then an image that the game saved to the cache.
        NativeShare.shareText(activity, "I walked 3 steps", "Steps", "My day", "Share with");
        System.out.println("opened " + shadowOf(activity).getNextStartedActivity());
        // shareImage takes only the file name and shares the file at this cache path, so the game
        // writes it first; an empty file is enough here.
        File image = new File(NativeShare.getCachePathForShareImage(activity, "steps.png"));
        image.getParentFile().mkdirs();
        image.createNewFile();
        // A null chooser title starts the send intent directly; the printed stream is a content
        // URI from the file provider.
        NativeShare.shareImage(activity, "steps.png", "Look", "Steps", "My day", null);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        System.out.println("opened " + shared + " with " + shared.getExtras().get(Intent.EXTRA_STREAM));

        // Google Fit: a device with a Google account.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("walker@example.com", "com.google"));
        // Fit is the object name that prefixes every Google Fit message.
        HistoryStore.initialize("Fit");
        HistoryStore.setBundleId(activity.getPackageName());
        HistoryStore.authorizePermission();
        // Two intervals on one day, 1200 and 300 steps; both reads cover that whole day, so the
        // total comes to 1500.
        HistoryStore.writeSteps("2020-01-31T08:00:00+0000", "2020-01-31T08:30:00+0000", "1200");
        HistoryStore.writeSteps("2020-01-31T09:00:00+0000", "2020-01-31T09:10:00+0000", "300");
        // The first argument is an id echoed back at the front of the result, so Unity can match
        // it to its request.
        HistoryStore.readSteps("read-1", "2020-01-31T00:00:00+0000", "2020-02-01T00:00:00+0000");
        HistoryStore.readTotalSteps("total-1", "2020-01-31T00:00:00+0000", "2020-02-01T00:00:00+0000");
        printMessages();
    }
}
