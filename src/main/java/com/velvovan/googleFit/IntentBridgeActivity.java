package com.velvovan.googleFit;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * Transparent host activity that runs a PendingIntent from a failed connection and forwards its
 * result to HistoryStore. Each outcome reports exactly once and then finishes.
 */
public class IntentBridgeActivity extends Activity {
    
    //receive result from GPG
    public final static int GPG_REQUEST_CODE = 221216;
    private static final String TAG = "IntentBridgeActivity";
    
    private boolean waitForResult = false;
    /**
     * Static so launchIntentBridge can pass the intent before the activity exists; the newest
     * launch overwrites it.
     */
    private static PendingIntent pendingIntent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // semi-transparent placeholder layout
        View contentView = new View(this);
        int bgColor = Color.argb(0x4F,0,0,0);
        contentView.setBackgroundColor(bgColor);
        setContentView(contentView);
        // The content view is set before super.onCreate, which the framework allows.
        super.onCreate(savedInstanceState);
        // A bridge recreated while the resolution is showing still waits for its result.
        waitForResult = savedInstanceState != null && savedInstanceState.getBoolean("waitForResult");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("waitForResult", waitForResult);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The intent is cleared once sent, so a restart or a recreation while the resolution is
        // showing waits for its result instead of starting it again.
        if (pendingIntent != null) {
            try {
                this.startIntentSenderForResult(pendingIntent.getIntentSender(), GPG_REQUEST_CODE,
                        null, 0, 0, 0, null);
                pendingIntent = null;
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                Log.d(TAG, "Failed to start intent sender");
                // Cleared so onDestroy does not report the failure a second time.
                waitForResult = false;
                Intent intent = new Intent();
                intent.putExtra("reason","Failed to send intent");
    			HistoryStore.forwardActivityResult(GPG_REQUEST_CODE, Activity.RESULT_CANCELED, intent);
    			finish();
            }
        } else if (!waitForResult) {
            Log.d(TAG, "Pending intent not found");
            Intent intent = new Intent();
            intent.putExtra("reason","Pending intent not found");
			HistoryStore.forwardActivityResult(GPG_REQUEST_CODE, Activity.RESULT_CANCELED, intent);
			finish();
        }
    }


	@Override
	protected void onDestroy() {
		// Destroyed while a result was still pending, for example when the user leaves, so a
		// cancellation is reported to keep Unity from waiting forever. A recreated bridge gets the
		// result instead.
		if (waitForResult && !isChangingConfigurations()) {
			Log.d(TAG, "Failed to received GPG activity result");
            Intent intent = new Intent();
            intent.putExtra("reason","Failed to received GPG activity result");
			HistoryStore.forwardActivityResult(GPG_REQUEST_CODE, Activity.RESULT_CANCELED, intent);
            waitForResult = false;
		}
		super.onDestroy();
	}

	@Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode,
            Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options)
            throws IntentSender.SendIntentException {
		// The overridden entry point sets the flag for any caller, so onDestroy knows a GPG result
		// is still expected.
		waitForResult = (requestCode == GPG_REQUEST_CODE);
		if (waitForResult) {
			Log.d(TAG, "Starting GPG activity...");
		} else {
			Log.d(TAG, "Starting non-GPG activity...");
		}
		super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GPG_REQUEST_CODE) {
			Log.d(TAG, "Received GPG activity result! " + requestCode + " " + resultCode);
			HistoryStore.forwardActivityResult(requestCode, resultCode, data);
			// Cleared before finish so onDestroy does not report the same outcome a second time.
			waitForResult = false;
		} else {
			Log.d(TAG, "Received non-GPG activity result...?");
		}

		finish();
		super.onActivityResult(requestCode, resultCode, data);
	}

    public static void launchIntentBridge(Activity parentActivity, PendingIntent intent) {
        Log.d(TAG, "Launching intent bridge...");
        // Stored before startActivity so that onStart can find it.
        IntentBridgeActivity.pendingIntent = intent;
        parentActivity.startActivity(new Intent(parentActivity, IntentBridgeActivity.class));
    }
}
