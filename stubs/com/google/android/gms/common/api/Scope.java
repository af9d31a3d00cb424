// Stand-in for Google Play services, which no registry here serves: an OAuth scope a client asks
// for.
package com.google.android.gms.common.api;

public class Scope {
    private final String mUri;

    public Scope(String uri) {
        mUri = uri;
    }

    @Override
    public String toString() {
        return mUri;
    }
}
