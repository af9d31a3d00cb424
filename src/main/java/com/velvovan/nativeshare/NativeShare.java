/*
 * Builds an ACTION_SEND intent that shares text and, optionally, one image stored in the
 * "sharedmedia" folder under the activity's cache directory. shareText hands off to shareImage
 * with no image name. getCachePathForShareImage gives the path where a caller should write the
 * image before passing the same name to shareImage. The image is exposed through a FileProvider
 * whose authority is the package name plus ".DCFileProvider", so that provider must be declared
 * and must cover this cache folder.
 */
package com.velvovan.nativeshare;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.List;

public class NativeShare {
    public static void shareText(Activity activity, String text, String subject, String sharecontexttext, String dialogTitle) {
        // A null image name makes shareImage skip the FileProvider lookup and send a plain text
        // intent.
        NativeShare.shareImage(activity, null, text, subject, sharecontexttext, dialogTitle);
    }

    public static String getCachePathForShareImage(Activity activity, String imageName) {
        // Must build the same path as shareImage. For example, "a.png" gives
        // "<cacheDir>/sharedmedia/a.png".
        return activity.getCacheDir() + "/" + "sharedmedia" + "/" + imageName;
    }

    public static void shareImage(Activity activity, String imageName, String text, String subject, String sharecontexttext, String dialogTitle) {
        File imageFileToShare = null;
        final Uri uri;
        if (imageName != null) {
            // Load image from cache
            imageFileToShare = new File(activity.getCacheDir(), "sharedmedia" + "/" + imageName);
            final String authority = activity.getPackageName() + ".DCFileProvider";
            // FileProvider throws IllegalArgumentException if the file lies outside the paths
            // configured for this authority.
            uri = FileProvider.getUriForFile(activity, authority, imageFileToShare);
        } else {
            uri = null;
        }

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        if (uri == null) {
            sharingIntent.setType("text/plain");
        } else {
            sharingIntent.setType("image/*");
        }
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TITLE, sharecontexttext);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        if (uri != null) {
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // On these older versions each activity that can handle the intent is granted read
            // access one by one, since the intent flag alone is not reliably passed on for an
            // EXTRA_STREAM URI there.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                List<ResolveInfo> resInfoList = activity.getPackageManager()
                        .queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        }

        // With no title the intent is started directly; otherwise it is wrapped in a chooser that
        // shows the title.
        if (dialogTitle == null) {
            activity.startActivity(sharingIntent);
        } else {
            activity.startActivity(Intent.createChooser(sharingIntent, dialogTitle));
        }
    }
}
