/*
 * Static pass-throughs from the game to the bfg SDK, with no state of their own. Each method makes
 * a single call into bfgManager or the shared bfgPurchase instance. Together they give callers one
 * place to reach branding, purchases, ads, analytics events, SDK web pages, rating and the splash.
 * The one exception is onMainMenuTapped, which calls back into the game instead.
 */
package com.pelvotia.gamelib;

import android.app.Activity;

import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgPurchase;

/**
 * The game's calls into the bfg SDK, one SDK call each.
 */
public final class BFGWrapper {

    /**
     * The private constructor means the class is never instantiated; every member is static.
     */
    private BFGWrapper() {
    }

    public static void showBranding() { bfgManager.startBranding(); }

    /** Forwards a tap on the SDK's main-menu button to the game. */
    public static void onMainMenuTapped(GGEGLSurfaceView.GLThread t) { GGEGameLib.onMainMenuTapped(t); }

    /**
     * The three purchase calls all go to bfgPurchase.sharedInstance() and are keyed by the same
     * product id string. For example, the Amazon test expects restorePurchase with
     * "com.pelvotia.gamelib.full".
     */
    public static void beginPurchase(String id) { bfgPurchase.sharedInstance().startPurchase(id); }

    public static void restorePurchase(String id) { bfgPurchase.sharedInstance().restorePurchase(id); }

    public static boolean isPurchased(String id) { return bfgPurchase.sharedInstance().isPurchased(id); }

    public static void startAds() { bfgManager.startAds(); }

    public static void stopAds() { bfgManager.stopAds(); }

    public static void setAdsOrigin(int origin) { bfgManager.setAdsOrigin(origin); }

    /**
     * Events with no detail pass null as the second logEvent argument. The level and paywall
     * events pass the level name or title there instead.
     */
    public static void logGameCompleted() { bfgManager.logEvent("gameCompleted", null); }

    public static void logLevelStart(String levelName) { bfgManager.logEvent("levelStart", levelName); }

    public static void logLevelFinished(String levelName) { bfgManager.logEvent("levelFinished", levelName); }

    public static void logMainMenuShown() { bfgManager.logEvent("mainMenuShown", null); }

    public static void logOptionsShown() { bfgManager.logEvent("optionsShown", null); }

    public static void logPurchaseMainMenuShown() { bfgManager.logEvent("purchaseMainMenuShown", null); }

    public static void logPurchasePayWallShown(String title) { bfgManager.logEvent("purchasePayWallShown", title); }

    public static void logRateMainMenuCanceled() { bfgManager.logEvent("rateMainMenuCanceled", null); }

    /**
     * showPage picks the page by a string key. The four keys used here are "privacy", "terms",
     * "support" and "sequel".
     */
    public static void showPrivacy() { bfgManager.showPage("privacy"); }

    public static void showTerms() { bfgManager.showPage("terms"); }

    public static void showSupport() { bfgManager.showPage("support"); }

    public static void showSequel() { bfgManager.showPage("sequel"); }

    public static void showTaF() { bfgManager.showTellAFriend(); }

    public static void rateInGame(Activity activity) { bfgManager.showRating(activity); }

    public static void showSplash(Activity activity) { bfgManager.showSplash(activity); }

    public static boolean isSplashSent() { return bfgManager.isSplashSent(); }
}
