// Stand-in for Google Play services, which no registry here serves: the result of a call, handed
// to a callback or returned by await. The calls here complete at once, so it never waits.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }

    public R await(long time, TimeUnit unit) {
        return mResult;
    }
}
