// Stand-in for Google's licence server check (asked before an expansion file may be downloaded):
// the server always refuses, so checkAccess answers dontAllow on the main thread.
package com.google.android.vending.licensing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LicenseChecker {
    private static final String TAG = "LicenseChecker";

    /** The reason given with every refusal. */
    public static final int NOT_LICENSED = 1;

    public interface Callback {
        void dontAllow(int reason);
    }

    private final String mPublicKey;

    public LicenseChecker(String publicKey) {
        mPublicKey = publicKey;
    }

    public void checkAccess(final Callback callback) {
        Log.d(TAG, "checkAccess " + mPublicKey);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.dontAllow(NOT_LICENSED);
            }
        });
    }
}
