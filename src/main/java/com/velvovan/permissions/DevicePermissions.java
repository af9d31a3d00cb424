/*
 * Connects Android runtime permissions and location settings to a Unity scene, reporting each
 * result with UnitySendMessage to a GameObject named "DevicePermissionsListener". Permission
 * results go to PermissionsRequestProcessedHandler as "RequestCode=<code> <permission>=1|0 ...",
 * with one entry per permission and a trailing space. Location-setting choices go to
 * GpsSettingProcessedHandler as "true" or "false". Below API 23 every check passes and every
 * request is answered at once with all ones. From API 23 on, requestPermissions attaches a
 * fragment that asks the system, reports the answer and then removes itself.
 */
package com.velvovan.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class DevicePermissions {

    /**
     * Must match the name of the receiving GameObject in the Unity scene, or the messages are
     * silently lost.
     */
    private static final String UNITY_CALLBACK_OBJECT_NAME = "DevicePermissionsListener";
    /**
     * Unity method that receives the "RequestCode=..." result string.
     */
    private static final String UNITY_CALLBACK_FUNCTION_NAME = "PermissionsRequestProcessedHandler";
    /**
     * Unity method that receives "true" when location settings were opened and "false" when they
     * were declined.
     */
    private static final String UNITY_CALLBACK_GPSSETTING_NAME = "GpsSettingProcessedHandler";

    public static boolean isPermissionGranted(Activity activity, String permissionName) {
        // Before Marshmallow, permissions are granted at install time, so this returns true for
        // any name without checking it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return ActivityCompat.checkSelfPermission(activity, permissionName) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static boolean showShowRequestPermissionRationale(Activity activity, String permissionName) {
        // Rationales only exist with runtime permissions, so older versions always answer false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        } else {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName);
        }
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Replies at once without asking the user. For example, code 7 with CAMERA sends
        // "RequestCode=7 android.permission.CAMERA=1 ".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            StringBuilder msg = new StringBuilder();
            msg.append("RequestCode=");
            msg.append(requestCode);
            msg.append(" ");
            for (String permission : permissions) {
                msg.append(permission);
                msg.append("=1 ");
            }
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT_NAME, UNITY_CALLBACK_FUNCTION_NAME, msg.toString());
        } else {
			// Final copies let the anonymous fragment below capture the arguments.
			final String[] permissionsCopy = permissions; 
			final int requestCodeCopy = requestCode;
            final FragmentManager fragmentManager = activity.getFragmentManager();
            // A headless fragment is used so the result arrives in its own
            // onRequestPermissionsResult, without needing the Unity activity to override the
            // callback. The request is issued from onCreate, after the fragment is attached. It is
            // retained through a rotation, as an anonymous class can't be re-created with the activity.
            Fragment f = new Fragment() {
                @Override
                public void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    setRetainInstance(true);
                    requestPermissions(permissionsCopy, requestCodeCopy);
                }
                @Override
                public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
                    // Results for other codes are ignored, and the fragment then stays attached.
                    if (requestCode != requestCodeCopy) {
                        return;
                    }
                    StringBuilder msg = new StringBuilder();
                    msg.append("RequestCode=");
                    msg.append(requestCode);
                    msg.append(" ");
                    // The loop reads grantResults at the same index as permissions. If the user
                    // cancels, both arrays are empty, so only "RequestCode=<code> " is sent.
                    int count = permissions.length;
                    for (int i = 0; i < count; i++) {
                        msg.append(permissions[i]);
                        msg.append("=");
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            msg.append("1 ");
                        } else {
                            msg.append("0 ");
                        }
                    }
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT_NAME, UNITY_CALLBACK_FUNCTION_NAME, msg.toString());
                    // The fragment removes itself after reporting, so each request adds and
                    // removes its own instance.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(this);
                    ft.commit();
                }
            };

            // Add the fragment
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Container id 0 adds the fragment without a view, so it only serves as a callback
            // holder.
            ft.add(0, f);
            ft.commit();
        }
    }

	// Older devices fall back to the legacy installed app details screen
    public static void showInstalledAppDetails(Activity activity, String packageName) {
        Intent intent = new Intent();
        // Gingerbread and later use the public app-details settings action with a "package:" URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", packageName, null));
        } else {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            // Froyo's settings screen reads the "pkg" extra, while earlier versions read the
            // longer key.
            intent.putExtra((Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName"), packageName);
        }
        activity.startActivity(intent);
    }

    /**
     * Uses fixed English texts. The positive button reports "true" as soon as the settings screen
     * is launched, whether or not GPS actually gets turned on.
     */
    public static void showSettingsAlert(final Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle("GPS Settings");
        alertDialog
                .setMessage("Garfield Fit needs to use user speed, please ensure to turn on GPS service. Otherwise the application may work abnormally?");
        alertDialog.setPositiveButton("Settings",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(intent);
                        Log.d("GPS MENU", "User determines to go to GPS setting menu");
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT_NAME,
                            UNITY_CALLBACK_GPSSETTING_NAME, "true");
                    }
                });
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the dialog and reports "false". Dismissing it any other way, such
                        // as with back, sends no message.
                        dialog.cancel();
                        Log.d("GPS MENU", "User determines not to go to GPS setting menu");
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT_NAME,
                            UNITY_CALLBACK_GPSSETTING_NAME, "false");
                    }
                });
        alertDialog.show();
    }

    /**
     * Same flow as the version above, but the caller supplies the title, message and button
     * labels.
     */
    public static void showSettingsAlert(final Activity activity, String alertTitle, String alertMessage, String yesBtnName, String noBtnName) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(alertTitle);
        alertDialog
                .setMessage(alertMessage);
        alertDialog.setPositiveButton(yesBtnName,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(intent);
                        Log.d("GPS MENU", "User determines to go to GPS setting menu");
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT_NAME,
                                UNITY_CALLBACK_GPSSETTING_NAME, "true");
                    }
                });
        alertDialog.setNegativeButton(noBtnName,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Log.d("GPS MENU", "User determines not to go to GPS setting menu");
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT_NAME,
                                UNITY_CALLBACK_GPSSETTING_NAME, "false");
                    }
                });
        alertDialog.show();
    }

    public static boolean GPSEnabled(final Activity activity)
    {
        LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        // Reports whether the GPS provider is switched on in settings, not whether a position fix
        // is available.
        return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    }

    /**
     * Lets Unity show its own prompt and pass in the choice. It sends the same messages as the
     * dialog buttons: true opens location settings and reports "true", false only reports "false".
     */
    public static void enterSettingPage(final Activity activity, boolean enterSetting) {

        if (enterSetting) {
            Intent intent = new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(intent);
            Log.d("GPS MENU", "User determines to go to GPS setting menu");
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT_NAME,
                    UNITY_CALLBACK_GPSSETTING_NAME, "true");
        }
        else{
            Log.d("GPS MENU", "User determines not to go to GPS setting menu");
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT_NAME,
                    UNITY_CALLBACK_GPSSETTING_NAME, "false");
        }
    }
}
