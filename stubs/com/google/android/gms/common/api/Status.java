// Stand-in for Google Play services, which no registry here serves: the outcome of a call.
package com.google.android.gms.common.api;

public class Status {
    public static final int SUCCESS = 0;

    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + ", message=" + mStatusMessage + "}";
    }
}
