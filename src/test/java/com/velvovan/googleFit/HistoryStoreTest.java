/*
 * Checks the Google Fit bridge from Unity's side: authorization, writing step intervals, and
 * reading them back as lists or totals, with every result read from the Unity message log.
 * Authorization takes one of two paths. With a Google account on the device it succeeds at once.
 * Without one, authorizePermission starts IntentBridgeActivity, which sends a pending intent when
 * started and reports the activity result. setUp clears the static client and pins the date format
 * to UTC, so each test starts unauthorized and dates print back as they went in.
 */
package com.velvovan.googleFit;

import static com.velvovan.UnityMessages.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HistoryStoreTest {
    /**
     * Both authorization messages carry the object name from initialize; success has nothing after
     * the prefix.
     */
    private static final String AUTHORIZED = "Fit.OnAuthorizeSuccess: ";
    private static final String FAILED = "Fit.OnAuthorizeFailed: ";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        // HistoryStore keeps its client in a static field; clearing it makes isDataAvailable false
        // at the start of each test.
        HistoryStore.mClient = null;
        // Results are formatted with this shared formatter; pinning it to UTC makes them print
        // with +0000, exactly as the inputs are written.
        HistoryStore.mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        HistoryStore.initialize("Fit");
        HistoryStore.setBundleId("com.example.game");
    }

    private void addGoogleAccount() {
        // An account of type com.google is what lets authorizePermission succeed without the
        // bridge.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("walker@example.com", "com.google"));
    }

    /** Authorizes with no account: the bridge activity that Android would start, past onStart. */
    private ActivityController<IntentBridgeActivity> authorizeNeedingConsent() {
        // With no account, authorization starts the bridge activity instead of reporting.
        HistoryStore.authorizePermission();
        Intent bridge = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntentBridgeActivity.class.getName(), bridge.getComponent().getClassName());
        // Only created: starting is what sends the consent intent, and one test must make that
        // sending fail before it starts.
        return Robolectric.buildActivity(IntentBridgeActivity.class, bridge).create();
    }

    private void authorize() {
        addGoogleAccount();
        HistoryStore.authorizePermission();
        // Exactly one success message, already logged when authorizePermission returns.
        assertEquals(Collections.singletonList(AUTHORIZED), sent());
    }

    @Test
    public void authorizesWithAGoogleAccount() {
        assertFalse(HistoryStore.isDataAvailable());
        authorize();
        assertTrue(HistoryStore.isDataAvailable());
    }

    @Test
    public void consentThroughTheBridgeAuthorizes() {
        ActivityController<IntentBridgeActivity> bridge = authorizeNeedingConsent().start();
        // The bridge sends the consent intent when started, under its own request code.
        ShadowActivity.IntentSenderRequest chooser = shadowOf(bridge.get()).getLastIntentSenderRequest();
        assertEquals(IntentBridgeActivity.GPG_REQUEST_CODE, chooser.requestCode);

        // The account exists by the time the OK result is handled, as it would after the user
        // chose one.
        addGoogleAccount();
        shadowOf(bridge.get()).callOnActivityResult(IntentBridgeActivity.GPG_REQUEST_CODE, Activity.RESULT_OK, null);
        // On a result the bridge finishes itself, and destroying it afterwards adds no failure
        // message.
        assertTrue(bridge.get().isFinishing());
        bridge.destroy();

        assertEquals(Collections.singletonList(AUTHORIZED), sent());
        assertTrue(HistoryStore.isDataAvailable());
    }

    @Test
    public void bridgeWaitsForTheResultThroughARestartAndARecreation() {
        ActivityController<IntentBridgeActivity> bridge = authorizeNeedingConsent().start().resume();
        ShadowActivity.IntentSenderRequest chooser = shadowOf(bridge.get()).getLastIntentSenderRequest();
        // Restarting runs onStart again, yet the same request stays the last one: the intent is
        // not sent a second time.
        bridge.pause().stop().restart();
        assertSame(chooser, shadowOf(bridge.get()).getLastIntentSenderRequest());
        // The recreated bridge sends nothing, yet it still handles the result that comes back to
        // it.
        bridge.recreate();
        assertNull(shadowOf(bridge.get()).getLastIntentSenderRequest());

        addGoogleAccount();
        shadowOf(bridge.get()).callOnActivityResult(IntentBridgeActivity.GPG_REQUEST_CODE, Activity.RESULT_OK, null);
        bridge.destroy();
        assertEquals(Collections.singletonList(AUTHORIZED), sent());
    }

    @Test
    public void bridgeReportsEachFailureOnce() {
        ActivityController<IntentBridgeActivity> bridge = authorizeNeedingConsent().start();
        // Case 1: cancelled with a reason extra, which is reported as given.
        shadowOf(bridge.get()).callOnActivityResult(IntentBridgeActivity.GPG_REQUEST_CODE, Activity.RESULT_CANCELED,
                new Intent().putExtra("reason", "User refused"));
        bridge.destroy();

        bridge = authorizeNeedingConsent().start();
        // Case 2: cancelled without an extra.
        shadowOf(bridge.get()).callOnActivityResult(IntentBridgeActivity.GPG_REQUEST_CODE, Activity.RESULT_CANCELED, null);

        bridge = authorizeNeedingConsent();
        // Case 3: sending the intent throws, so the bridge reports and finishes at once; this must
        // be set before start.
        shadowOf(bridge.get()).setThrowIntentSenderException(true);
        bridge.start();
        assertTrue(bridge.get().isFinishing());

        // Case 4: destroyed while still waiting for a result.
        authorizeNeedingConsent().start().destroy();

        // Case 5: launched with no pending intent; setup runs it through create, start and resume.
        IntentBridgeActivity.launchIntentBridge(activity, null);
        Robolectric.buildActivity(IntentBridgeActivity.class, shadowOf(activity).getNextStartedActivity()).setup();

        // One message per case, in order, and none of them authorizes.
        assertEquals(Arrays.asList(FAILED + "User refused", FAILED + "Unknown reason", FAILED + "Failed to send intent",
                FAILED + "Failed to received GPG activity result", FAILED + "Pending intent not found"), sent());
        assertFalse(HistoryStore.isDataAvailable());
    }

    @Test
    public void writesAndReadsBackStepIntervals() {
        authorize();
        HistoryStore.writeSteps("2020-01-31T08:00:00+0000", "2020-01-31T08:30:00+0000", "1200");
        HistoryStore.writeSteps("2020-01-31T09:00:00+0000", "2020-01-31T09:10:00+0000", "300");
        // This third interval falls on the next day, outside both read ranges, so it is written
        // but never read back.
        HistoryStore.writeSteps("2020-02-01T09:00:00+0000", "2020-02-01T09:10:00+0000", "50");
        HistoryStore.readSteps("g1", "2020-01-31T00:00:00+0000", "2020-01-31T23:59:59+0000");
        HistoryStore.readTotalSteps("g2", "2020-01-31T00:00:00+0000", "2020-01-31T23:59:59+0000");

        // Each write reports its status. The list read puts the request id first, then each
        // interval as start;end;count, all separated by |. The total is 1200 + 300 = 1500.
        assertEquals(Arrays.asList(AUTHORIZED,
                "Fit.OnWriteStepsResult: Status{statusCode=0, message=inserted 1 data points}",
                "Fit.OnWriteStepsResult: Status{statusCode=0, message=inserted 1 data points}",
                "Fit.OnWriteStepsResult: Status{statusCode=0, message=inserted 1 data points}",
                "Fit.OnReceivedSteps: g1|2020-01-31T08:00:00+0000;2020-01-31T08:30:00+0000;1200"
                        + "|2020-01-31T09:00:00+0000;2020-01-31T09:10:00+0000;300",
                "Fit.OnReceivedTotalSteps: g2|1500"), sent());
    }

    @Test
    public void totalCoversRangesLongerThan25Days() {
        authorize();
        HistoryStore.writeSteps("2021-01-02T08:00:00+0000", "2021-01-02T09:00:00+0000", "4000");
        HistoryStore.writeSteps("2021-03-30T08:00:00+0000", "2021-03-30T09:00:00+0000", "6000");
        // The range spans about three months and the total must still include both intervals: 4000
        // + 6000 = 10000. Index 3 comes after the success message and the two write results.
        HistoryStore.readTotalSteps("g", "2021-01-01T00:00:00+0000", "2021-04-01T00:00:00+0000");

        assertEquals("Fit.OnReceivedTotalSteps: g|10000", sent().get(3));
    }

    @Test
    public void badRangesAreRejected() {
        authorize();
        // An unparseable start, an unparseable end, and an end before the start.
        String[][] badRanges = {
                {"yesterday", "2020-01-31T09:00:00+0000"},
                {"2020-01-31T08:00:00+0000", "tomorrow"},
                {"2020-01-31T09:00:00+0000", "2020-01-31T08:00:00+0000"}};
        for (String[] range : badRanges) {
            HistoryStore.writeSteps(range[0], range[1], "100");
            HistoryStore.readSteps("g", range[0], range[1]);
            HistoryStore.readTotalSteps("g", range[0], range[1]);
        }

        // Message 0 is the success, and each range then yields three messages, so range i fills
        // indexes 1 + 3i to 3 + 3i; for example, range 2 fills 7 to 9. subList's end is exclusive,
        // hence 4 + 3i.
        for (int i = 0; i < badRanges.length; i++) {
            // A bad range fails the write with Invalid datetime, while both reads answer 0 under
            // the caller's id.
            assertEquals(Arrays.asList("Fit.OnWriteStepsResult: Invalid datetime", "Fit.OnReceivedSteps: g|0",
                    "Fit.OnReceivedTotalSteps: g|0"), sent().subList(1 + 3 * i, 4 + 3 * i));
        }
    }
}
