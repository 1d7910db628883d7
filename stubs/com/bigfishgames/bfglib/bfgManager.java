// Stand-in for the Big Fish SDK's manager: keeps the activity, posts the start, resume and branding
// notifications, and logs the services asked of it (ads, analytics, pages, rating, splash, more
// games, tell-a-friend) under the tag "bfgManager".
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class bfgManager {
    private static final String TAG = "bfgManager";

    private static Activity sActivity;
    private static boolean sPaused = false;
    private static volatile boolean sSplashSent = false;

    public static void initializeWithActivity(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "initializeWithActivity " + activity.getClass().getSimpleName());
        sActivity = activity;
    }

    /** The activity given to initializeWithActivity, for the parts of the SDK that need a Context. */
    static Activity activity() {
        return sActivity;
    }

    /** A cold start: the promo dashboard has nothing to show and lets the game continue. */
    public static void activityCreated(Activity activity) {
        Log.d(TAG, "activityCreated " + activity.getClass().getSimpleName());
        post("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE");
    }

    public static void pause(Class<?> activityClass) {
        Log.d(TAG, "pause " + activityClass.getSimpleName());
        sPaused = true;
    }

    /** Only a resume that follows a pause is a warm start. */
    public static void resume(Class<?> activityClass) {
        Log.d(TAG, "resume " + activityClass.getSimpleName());
        if (sPaused) {
            sPaused = false;
            post("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED");
        }
    }

    public static void destroy() {
        Log.d(TAG, "destroy");
        sPaused = false;
    }

    public static void postRunnable(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void startBranding() {
        Log.d(TAG, "startBranding");
        post("BFGBRANDING_NOTIFICATION_COMPLETED");
    }

    public static void startAds() {
        Log.d(TAG, "startAds");
    }

    public static void stopAds() {
        Log.d(TAG, "stopAds");
    }

    public static void setAdsOrigin(int origin) {
        Log.d(TAG, "setAdsOrigin " + origin);
    }

    /** Analytics event; arg is null for events without one. */
    public static void logEvent(String name, String arg) {
        Log.d(TAG, "logEvent " + name + (arg == null ? "" : " " + arg));
    }

    /** A web page of the SDK: privacy, terms, support or sequel. */
    public static void showPage(String page) {
        Log.d(TAG, "showPage " + page);
    }

    public static void showRating(Activity activity) {
        Log.d(TAG, "showRating " + activity.getClass().getSimpleName());
    }

    public static void showSplash(Activity activity) {
        Log.d(TAG, "showSplash " + activity.getClass().getSimpleName());
        sSplashSent = true;
    }

    public static boolean isSplashSent() {
        return sSplashSent;
    }

    public static void showMoreGames(Activity activity) {
        Log.d(TAG, "showMoreGames " + activity.getClass().getSimpleName());
    }

    public static void showTellAFriend() {
        Log.d(TAG, "showTellAFriend");
    }

    private static void post(String name) {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, null), 0L);
    }
}
