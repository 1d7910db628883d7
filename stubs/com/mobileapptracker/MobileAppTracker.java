// Stand-in for the HasOffers tracking SDK: logs the tracker's creation and each tracked event under
// the tag "MobileAppTracker"; a tracked event answers 1.
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
    private static final String TAG = "MobileAppTracker";

    public MobileAppTracker(Context context, String advertiserId, String key) {
        Log.d(TAG, "MobileAppTracker " + advertiserId);
    }

    public void setDebugMode(boolean debug) {
        Log.d(TAG, "setDebugMode " + debug);
    }

    public int trackAction(String eventId) {
        Log.d(TAG, "trackAction " + eventId);
        return 1;
    }
}
