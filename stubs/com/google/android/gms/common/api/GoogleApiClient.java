// Stand-in for Google Play services, which no registry here serves, and for Google sign-in, which
// can't be had: a client connects when the device holds a Google account, and otherwise fails
// with SIGN_IN_REQUIRED and the system's account chooser as its resolution.
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls each connection callback inside connect() itself, before connect() returns, unlike Play
 * services, which connects asynchronously and delivers onConnected later.
 */
public class GoogleApiClient {
    private static final String ACCOUNT_TYPE = "com.google";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private boolean mConnected = false;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = builder.mCallbacks;
        mFailedListeners = builder.mFailedListeners;
    }

    public void connect() {
        if (AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE).length > 0) {
            mConnected = true;
            for (ConnectionCallbacks callbacks : mCallbacks) {
                callbacks.onConnected(null);
            }
        } else {
            PendingIntent chooser = PendingIntent.getActivity(mContext, 0,
                    AccountManager.newChooseAccountIntent(null, null, new String[] {ACCOUNT_TYPE},
                            null, null, null, null),
                    PendingIntent.FLAG_IMMUTABLE);
            ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                    "No Google account on this device", chooser);
            for (OnConnectionFailedListener listener : mFailedListeners) {
                listener.onConnectionFailed(result);
            }
        }
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public static class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        // Every API and scope is granted with the account, so they are not kept.
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        /**
         * Builds even when no API was added, unlike Play services, whose build() throws in that
         * case.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
