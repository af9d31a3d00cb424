/*
 * Checks the intents NativeShare starts on a Robolectric activity: text shares with or without a
 * chooser, and image shares from the app cache through a file provider. Each test reads the
 * started intent back and compares its action, type and extras.
 */
package com.velvovan.nativeshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NativeShareTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    @Test
    public void sharesTextThroughAChooserWhenTitled() {
        // The last argument is the chooser title; the first three become the send intent's text,
        // subject and title.
        NativeShare.shareText(activity, "I walked 5000 steps", "Steps", "My day", "Share with");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The share intent itself travels inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("I walked 5000 steps", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Steps", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My day", send.getStringExtra(Intent.EXTRA_TITLE));
        // A text share carries no stream.
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void sharesTextDirectlyWithoutATitle() {
        // A null chooser title skips the chooser and starts the send intent directly.
        NativeShare.shareText(activity, "I walked 5000 steps", "Steps", "My day", null);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
    }

    @Test
    public void sharesAnImageFromTheCacheThroughTheFileProvider() throws Exception {
        // Images live in a sharedmedia folder of the cache, which the file provider URI maps to.
        String path = NativeShare.getCachePathForShareImage(activity, "steps.png");
        File image = new File(activity.getCacheDir(), "sharedmedia/steps.png");
        assertEquals(image.getPath(), path);
        image.getParentFile().mkdirs();
        // The file must exist before sharing, as the game would have written it.
        assertTrue(image.createNewFile());

        NativeShare.shareImage(activity, "steps.png", "Look", "Steps", "My day", null);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The URI carries the file provider's authority and the path under the cache root, not a
        // file path.
        assertEquals(Uri.parse("content://com.velvovan.DCPedometer.DCFileProvider/sharedmedia/steps.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
