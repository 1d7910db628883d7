/*
 * Robolectric tests that drive the launcher through GameHarness and check what reached the Big
 * Fish SDK. They do this by reading the SDK's log lines under tags such as NSNotificationCenter,
 * bfgManager, bfgPurchase and MobileAppTracker. Each test builds its own harness in g. end() then
 * finishes it, clears the bfgPurchase singleton and resets the default locale, because all three
 * are process-wide and would otherwise leak into the next test. A purchase outcome is chosen by
 * writing a bfgPurchase subclass into the static sInstance before the harness is built. Dialogs
 * are checked through shown(), which rebuilds the dialog whose id the shadow recorded.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgPurchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BfgTest {
    /**
     * Harness of the running test; a test that finishes it early sets it to null so end() does not
     * finish it twice.
     */
    GameHarness g;

    /** The store's answer when the user has paid; only a test sets it. */
    static class PaidStore extends bfgPurchase {
        /**
         * Claims ownership of every product id, so the buy path ends in onBuyEnd instead of
         * onBuyFailed.
         */
        @Override protected boolean storeOwns(String productId) { return true; }
    }

    @After
    public void end() throws Exception {
        // Null when the test already finished and released the harness, as the observer test does.
        if (g != null) g.finish();
        // Clears the singleton so a PaidStore installed by one test cannot answer purchases in the
        // next one.
        store(null);
        // Puts back Locale.US rather than the previous value, undoing the GERMANY setting of the
        // purchase test.
        Locale.setDefault(Locale.US);
    }

    static void store(bfgPurchase p) throws Exception {
        // Writes the private static field by reflection; passing null empties it. The paid test
        // calls this before building the harness so the launcher sees the store from the start.
        Field f = bfgPurchase.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, p);
    }

    /**
     * Lines look like "postNotification NAME 0" or "addObserver method ...", and assertions match
     * them as whole strings.
     */
    static List<String> center() { return GameHarness.logs("NSNotificationCenter"); }

    static void post(String name) {
        // Delay 0; the following idle runs the main looper once so the delivery to observers has
        // happened before the caller asserts.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, null), 0);
        GameHarness.idle();
    }

    /**
     * Each GameHarness.idle also sleeps 10 ms, so idle(2) gives the render thread and the main
     * looper two rounds to pass notifications on.
     */
    static void idle(int n) { for (int i = 0; i < n; i++) GameHarness.idle(); }

    /** Robolectric's showDialog calls only onCreateDialog(int), not the (int, Bundle) one GameActivity
     *  overrides: it records the id, and the test builds and shows the dialog of that id. */
    AlertDialog shown() {
        // The null Bundle stands for the (int, Bundle) overload's second argument, which the id
        // alone is enough to build the dialog from here.
        AlertDialog d = (AlertDialog) g.activity.onCreateDialog(shadowOf(g.activity).getLastShownDialogId(), null);
        d.show();
        return d;
    }

    static String title(AlertDialog d) { return shadowOf(d).getTitle().toString(); }

    @Test
    public void coldStartBrandsThenStartsTheGameAndWarmStartPostsResumed() {
        g = new GameHarness();
        assertNotNull(g.startWithSurface());
        assertTrue(center().contains("postNotification BFGPROMODASHBOARD_NOTIFICATION_CONTINUE 0"));
        assertTrue(GameHarness.logs("bfgManager").contains("startBranding"));
        assertTrue(GameActivity.IS_GAME_STARTED);
        // A pause on its own must not post RESUMED; only the resume that follows it does.
        g.controller.pause();
        assertFalse(center().contains("postNotification BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED 0"));
        g.controller.resume();
        assertTrue(center().contains("postNotification BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED 0"));
    }

    @Test
    public void hasOffersTracksTheInstallAtStart() {
        g = new GameHarness();
        g.startWithSurface();
        assertTrue(GameHarness.logs("MobileAppTracker").contains("trackAction YOUR_HASOFFERS_INSTALL_EVENT_ID"));
    }

    @Test
    public void unpaidPurchaseFailsToTheGameAndItsDialogLinksToLocalHelp() {
        // The German default locale is what makes the help link below end in /de/de/.
        Locale.setDefault(Locale.GERMANY);
        g = new GameHarness();
        g.startWithSurface();
        GGEGLSurfaceView.GLThread t = GameActivity.g_GLThread;
        // Called on the GL thread object as the game would; awaitGame then polls until the game
        // logs onBuyFailed.
        t.bfgBeginPurchase();
        GameHarness.awaitGame("onBuyFailed");
        // Two extra rounds let the notifications posted after the failure reach the
        // NSNotificationCenter log.
        idle(2);
        assertTrue(center().containsAll(Arrays.asList("postNotification NOTIFICATION_PURCHASE_STARTED 0",
                "postNotification NOTIFICATION_PURCHASE_ASKUSER 0", "postNotification NOTIFICATION_PURCHASE_FAILED 0")));
        assertTrue(GameHarness.logs("bfgPurchase").contains("completePurchase com.pelvotia.gamelib.full"));
        AlertDialog d = shown();
        assertEquals("Purchases not supported", title(d));
        // The negative button of the failure dialog is the one that opens the localized billing
        // help page.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        GameHarness.idle();
        Intent i = shadowOf(g.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://support.example.com/de/de/billing", i.getDataString());
        assertFalse(t.bfgIsPurchase());
        // With nothing bought, a restore must end in RESTORE_FAILED.
        t.bfgRestorePurchase();
        idle(2);
        assertTrue(center().contains("postNotification NOTIFICATION_RESTORE_FAILED 0"));
    }

    @Test
    public void paidPurchaseEndsTheBuyAndTracksTheUnlock() throws Exception {
        store(new PaidStore());
        g = new GameHarness();
        g.startWithSurface();
        GGEGLSurfaceView.GLThread t = GameActivity.g_GLThread;
        t.bfgBeginPurchase();
        GameHarness.awaitGame("onBuyEnd");
        assertFalse(GameHarness.game().contains("onBuyFailed"));
        // The unlock event is tracked only on the paid path.
        assertTrue(GameHarness.logs("MobileAppTracker").contains("trackAction YOUR_HASOFFERS_UNLOCK_EVENT_ID"));
        assertTrue(t.bfgIsPurchase());
        t.bfgRestorePurchase();
        idle(2);
        assertTrue(center().contains("postNotification NOTIFICATION_RESTORE_SUCCEEDED 0"));
        // A successful purchase and restore leave no dialog id recorded.
        assertNull(shadowOf(g.activity).getLastShownDialogId());
    }

    @Test
    public void billingThatCannotStartShowsCannotConnect() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, billing cannot start, so the launcher shows "Cannot connect" and
        // leaves mBillingAvailable false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        g = new GameHarness();
        g.startWithSurface();
        assertEquals("Cannot connect", title(shown()));
        assertFalse(GameActivity.mBillingAvailable);
    }

    @Test
    public void servicesReachTheSdkWithTheirArgumentsAndMainMenuReachesTheGame() {
        g = new GameHarness();
        g.startWithSurface();
        GGEGLSurfaceView.GLThread t = GameActivity.g_GLThread;
        // No splash has been sent before bfgShowSplash runs.
        assertFalse(t.bfgSplashSent());
        // Clears the logs so the bfgManager list holds only the calls made below.
        ShadowLog.clear();
        Runnable[] calls = { t::bfgShowAds, t::bfgHideAds, () -> t.bfgSetAdsOrigin(3), t::bfgLogGameCompleted,
                () -> t.bfgLogLevelStart("L1"), () -> t.bfgLogLevelFinished("L2"), t::bfgLogMainMenuShown,
                t::bfgLogOptionsShown, t::bfgLogPurchaseMainMenuShown, () -> t.bfgLogPurchasePayWallShown("Wall"),
                t::bfgLogRateMainMenuCanceled, t::bfgPrivacy, t::bfgTerms, t::bfgSupport, t::bfgSequel,
                t::bfgShowInGameRating, t::bfgShowSplash };
        for (Runnable r : calls) {
            r.run();
            // Idling after each call keeps the log in call order, which the exact list comparison
            // depends on.
            GameHarness.idle();
        }
        // showRating and showSplash log the name of the activity they were given, here
        // MainActivity.
        assertEquals(Arrays.asList("startAds", "stopAds", "setAdsOrigin 3", "logEvent gameCompleted",
                "logEvent levelStart L1", "logEvent levelFinished L2", "logEvent mainMenuShown", "logEvent optionsShown",
                "logEvent purchaseMainMenuShown", "logEvent purchasePayWallShown Wall", "logEvent rateMainMenuCanceled",
                "showPage privacy", "showPage terms", "showPage support", "showPage sequel", "showRating MainActivity",
                "showSplash MainActivity"), GameHarness.logs("bfgManager"));
        assertTrue(t.bfgSplashSent());
        // The main-menu notification posted after startup reaches the game as onMainMenuTapped.
        post("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU");
        assertTrue(GameHarness.game().contains("onMainMenuTapped"));
    }

    @Test
    public void moreGamesOpensTheWatermarkWhichClosesWhenTheUserIsBack() {
        g = new GameHarness();
        g.startWithSurface();
        GameActivity.g_GLThread.bfgMoreGames();
        Intent i = shadowOf(g.activity).getNextStartedActivity();
        // Builds the watermark screen from the intent the launcher started, as the system would.
        ActivityController<WatermarkActivity> w = Robolectric.buildActivity(WatermarkActivity.class, i).setup();
        assertTrue(GameHarness.logs("bfgManager").contains("showMoreGames WatermarkActivity"));
        assertFalse(w.get().isFinishing());
        // A pause followed by a resume stands for the user coming back from the store page, and
        // the watermark finishes itself.
        w.pause().resume();
        assertTrue(w.get().isFinishing());
    }

    @Test
    public void emailOffersASendIntentOrSaysThereIsNoMailAppAndTellAFriendComposesTheLink() {
        g = new GameHarness();
        g.startWithSurface();
        GGEGLSurfaceView.GLThread t = GameActivity.g_GLThread;
        // No app handles ACTION_SEND with text/html yet, so only a toast appears and no activity
        // starts.
        t.androidSendEmail("a@b.c", "Subj", "<b>Body</b>");
        GameHarness.idle();
        assertEquals("No e-mail app is installed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(g.activity).getNextStartedActivity());
        // Registering a handler for a text/html send intent is what lets the second call start a
        // chooser.
        shadowOf(g.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/html"), new ResolveInfo());
        t.androidSendEmail("a@b.c", "Subj", "<b>Body</b>");
        GameHarness.idle();
        Intent m = sent();
        assertArrayEquals(new String[] { "a@b.c" }, m.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Subj", m.getStringExtra(Intent.EXTRA_SUBJECT));
        // The HTML body arrives as its text, e.g. "<b>Body</b>" becomes "Body".
        assertEquals("Body", m.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        t.bfgTaF();
        GameHarness.idle();
        m = sent();
        // Tell-a-friend leaves the recipient for the user to fill in.
        assertNull(m.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Check out GameLib Full Edition for Android!", m.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I am playing GameLib Full Edition on my Android. Get it here: "
                + "https://play.google.com/store/apps/details?id=com.pelvotia.gamelib",
                m.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertTrue(GameHarness.logs("bfgManager").contains("showTellAFriend"));
    }

    Intent sent() {
        // Sends go through a chooser; the real send intent rides in its EXTRA_INTENT.
        Intent c = shadowOf(g.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        return c.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void observersAreNamedMethodsAndLeaveOnDestroy() throws Exception {
        g = new GameHarness();
        g.startWithSurface();
        int n = 0;
        for (String l : center()) {
            if (!l.startsWith("addObserver ")) continue;
            // getMethod throws NoSuchMethodException, failing the test, unless the second word of
            // each addObserver line names a public MainActivity method taking an NSNotification.
            MainActivity.class.getMethod(l.split(" ")[1], NSNotification.class);
            n++;
        }
        // Thirteen observers are registered at startup.
        assertEquals(13, n);
        g.finish();
        // Already finished here, so end() must skip it.
        g = null;
        // Clears the logs so the assertion below sees only what the post causes after destroy,
        // which should be nothing for the game.
        ShadowLog.clear();
        post("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU");
        assertFalse(GameHarness.game().contains("onMainMenuTapped"));
    }
}
