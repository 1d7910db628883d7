// Stand-in for the Big Fish SDK's in-app purchases. A billing stand-in: the store owns nothing, so
// purchases and restores fail and isPurchased answers false. Only a test subclass overriding
// storeOwns (set into sInstance) can make it answer paid.
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.util.Log;

public class bfgPurchase {
    private static final String TAG = "bfgPurchase";
    private static bfgPurchase sInstance;

    public enum bfgStoreType { google, amazon }

    protected bfgPurchase() {
    }

    public static bfgPurchase sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgPurchase();
        }
        return sInstance;
    }

    public void setupService(Activity activity) {
        Log.d(TAG, "setupService " + activity.getClass().getSimpleName());
    }

    /** The store cannot be reached without a network. */
    public boolean startUsingService() {
        boolean started = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus()
                != bfgReachability.NOT_REACHABLE;
        Log.d(TAG, "startUsingService " + started);
        return started;
    }

    public void resumeUsingService() {
        Log.d(TAG, "resumeUsingService");
    }

    public void stopUsingService() {
        Log.d(TAG, "stopUsingService");
    }

    public void cleanupService() {
        Log.d(TAG, "cleanupService");
    }

    public boolean isPurchased(String productId) {
        boolean owned = storeOwns(productId);
        Log.d(TAG, "isPurchased " + productId + " " + owned);
        return owned;
    }

    public void startPurchase(String productId) {
        Log.d(TAG, "startPurchase " + productId);
        post("NOTIFICATION_PURCHASE_STARTED", productId);
        post("NOTIFICATION_PURCHASE_ASKUSER", productId);
    }

    public void completePurchase(String productId) {
        Log.d(TAG, "completePurchase " + productId);
        post(storeOwns(productId) ? "NOTIFICATION_PURCHASE_SUCCEEDED" : "NOTIFICATION_PURCHASE_FAILED", productId);
    }

    public void restorePurchase(String productId) {
        Log.d(TAG, "restorePurchase " + productId);
        post(storeOwns(productId) ? "NOTIFICATION_RESTORE_SUCCEEDED" : "NOTIFICATION_RESTORE_FAILED", productId);
    }

    /** The store's answer for every question above; unpaid here. */
    protected boolean storeOwns(String productId) {
        return false;
    }

    private static void post(String name, String productId) {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, productId), 0L);
    }
}
