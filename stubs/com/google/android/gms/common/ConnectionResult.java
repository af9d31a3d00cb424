// Stand-in for Google Play services, which no registry here serves: the outcome of a failed
// connection, with the intent that can resolve it.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;
    private final String mErrorMessage;
    private final PendingIntent mResolution;

    /**
     * Play services orders these as code, resolution, message.
     */
    public ConnectionResult(int errorCode, String errorMessage, PendingIntent resolution) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
        mResolution = resolution;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    public PendingIntent getResolution() {
        return mResolution;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + mErrorCode + ", message=" + mErrorMessage
                + ", resolution=" + mResolution + "}";
    }
}
