// Stand-in for Amazon GameCircle's response handle: a finished request that hands its result to the callback.
package com.amazon.ags.api;

public class AGResponseHandle<T> {
    private final T mResult;

    public AGResponseHandle(T result) {
        mResult = result;
    }

    /** The request is already done, so the callback completes at once. */
    public void setCallback(AGResponseCallback<T> callback) {
        callback.onComplete(mResult);
    }
}
