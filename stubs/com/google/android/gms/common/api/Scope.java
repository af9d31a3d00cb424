// Stand-in for Google Play services, which no registry here serves: an OAuth scope a client asks
// for. The stand-in client grants every scope with the account, so the URI is not kept.
package com.google.android.gms.common.api;

public class Scope {
    public Scope(String uri) {
    }
}
