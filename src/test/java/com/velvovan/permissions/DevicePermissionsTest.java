/*
 * Checks DevicePermissions against Robolectric's package, location and settings state. Permission
 * requests go through the system request dialog and come back as one message per request, listing
 * each permission as 1 or 0. GPS dialogs and the settings page report true or false.
 * runAsOldAndroid fakes an older API level so the pre-runtime-permission and legacy settings paths
 * run, then restores the real one.
 */
package com.velvovan.permissions;

import static com.velvovan.UnityMessages.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DevicePermissionsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * These messages go to a fixed object and method; nothing here sets the name.
     */
    private static final String PERMISSIONS = "DevicePermissionsListener.PermissionsRequestProcessedHandler: ";
    private static final String GPS = "DevicePermissionsListener.GpsSettingProcessedHandler: ";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * SDK_INT is a static final field, changed here by reflection; the finally block puts it back
     * even when an assertion inside fails, so later tests see the real level.
     */
    private void runAsOldAndroid(int sdk, Runnable calls) {
        int sdkBefore = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            calls.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkBefore);
        }
    }

    private String nextStartedAction() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // null when nothing was started, so tests can assert that no activity opened.
        return started == null ? null : started.getAction();
    }

    @Test
    public void requestReportsEachPermissionAsTheUserAnswered() {
        DevicePermissions.requestPermissions(activity, new String[] {CAMERA, LOCATION}, 7);
        // The request is posted to the main thread, and idling lets it start the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());

        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {CAMERA, LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Answers as the dialog would: camera granted, location denied.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();

        // The request code comes first, then name=1 for granted or name=0 for denied, each
        // followed by a space, so the line ends in a space.
        assertEquals(Collections.singletonList(PERMISSIONS + "RequestCode=7 " + CAMERA + "=1 " + LOCATION + "=0 "), sent());
        // Reporting leaves no fragment behind in the activity.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void requestOutlivesAnActivityRecreatedWhileTheDialogShows() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        DevicePermissions.requestPermissions(controller.get(), new String[] {CAMERA}, 9);
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialog = shadowOf(controller.get()).getNextStartedActivity();
        // Recreating while the dialog is up delivers the result to the new activity instance, and
        // it must still be reported.
        controller.recreate();

        shadowOf(controller.get()).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(PERMISSIONS + "RequestCode=9 " + CAMERA + "=1 "), sent());
        // The recreated activity does not ask again: no second dialog starts.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(controller.get().getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void grantAndRationaleFollowThePackageManager() {
        assertFalse(DevicePermissions.isPermissionGranted(activity, CAMERA));
        // The grant state is read from the package manager on each call, so granting flips the
        // answer.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(DevicePermissions.isPermissionGranted(activity, CAMERA));

        assertFalse(DevicePermissions.showShowRequestPermissionRationale(activity, LOCATION));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        assertTrue(DevicePermissions.showShowRequestPermissionRationale(activity, LOCATION));
    }

    @Test
    public void belowApi23EverythingIsGrantedAtOnce() {
        // The rationale flag is set true to show that the old-API path ignores it.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        runAsOldAndroid(22, () -> {
            assertTrue(DevicePermissions.isPermissionGranted(activity, CAMERA));
            assertFalse(DevicePermissions.showShowRequestPermissionRationale(activity, CAMERA));
            // Below API 23 the request answers at once, with every permission =1, before any
            // idling, and it starts no dialog.
            DevicePermissions.requestPermissions(activity, new String[] {CAMERA, LOCATION}, 3);
        });
        assertEquals(Collections.singletonList(PERMISSIONS + "RequestCode=3 " + CAMERA + "=1 " + LOCATION + "=1 "), sent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void opensTheInstalledAppDetails() {
        // The details screen opens through the settings action with a package: URI.
        DevicePermissions.showInstalledAppDetails(activity, "com.example.game");
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.game", details.getDataString());
    }

    @Test
    public void oldDevicesOpenTheLegacyDetailsScreen() {
        // At API 8 the legacy screen gets the package under pkg; at API 7 it gets it under a
        // longer extra name.
        runAsOldAndroid(8, () -> DevicePermissions.showInstalledAppDetails(activity, "com.example.game"));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, details.getAction());
        assertEquals("com.android.settings.InstalledAppDetails", details.getComponent().getClassName());
        assertEquals("com.example.game", details.getStringExtra("pkg"));

        runAsOldAndroid(7, () -> DevicePermissions.showInstalledAppDetails(activity, "com.example.game"));
        details = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.game", details.getStringExtra("com.android.settings.ApplicationPkgName"));
    }

    @Test
    public void gpsEnabledFollowsTheGpsProvider() {
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        // GPSEnabled follows the GPS provider's enabled state.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(DevicePermissions.GPSEnabled(activity));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(DevicePermissions.GPSEnabled(activity));
    }

    @Test
    public void settingsAlertButtonOpensLocationSettings() {
        DevicePermissions.showSettingsAlert(activity);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The one-argument overload uses its own default title.
        assertEquals("GPS Settings", shadowOf(alert).getTitle().toString());
        // The positive button opens location settings and reports true.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStartedAction());
        assertEquals(Collections.singletonList(GPS + "true"), sent());
    }

    @Test
    public void customSettingsAlertShowsTheCallersTextAndCancels() {
        // The arguments are the title, the message, and the positive and negative button text.
        DevicePermissions.showSettingsAlert(activity, "Where are you?", "Turn on GPS", "Open", "Later");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Where are you?", shadowOf(alert).getTitle().toString());
        assertEquals("Turn on GPS", shadowOf(alert).getMessage().toString());
        assertEquals("Open", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The negative button dismisses the alert, opens nothing and reports false.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(nextStartedAction());
        assertFalse(alert.isShowing());
        assertEquals(Collections.singletonList(GPS + "false"), sent());
    }

    @Test
    public void enterSettingPageReportsWithoutADialog() {
        // true opens location settings and reports true; false opens nothing and reports false.
        DevicePermissions.enterSettingPage(activity, true);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStartedAction());
        DevicePermissions.enterSettingPage(activity, false);
        assertNull(nextStartedAction());
        assertEquals(Arrays.asList(GPS + "true", GPS + "false"), sent());
    }
}
