// Stand-in for the Big Fish SDK's reachability check: whether ConnectivityManager has an active,
// connected network.
package com.bigfishgames.bfglib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class bfgReachability {
    private static final String TAG = "bfgReachability";
    public static final int NOT_REACHABLE = 0;
    public static final int REACHABLE = 1;

    public static bfgReachability reachabilityForInternetConnection() {
        return new bfgReachability();
    }

    public int currentReachabilityStatus() {
        ConnectivityManager cm = (ConnectivityManager) bfgManager.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        int status = (info == null || !info.isConnected()) ? NOT_REACHABLE : REACHABLE;
        Log.d(TAG, "currentReachabilityStatus " + status);
        return status;
    }
}
