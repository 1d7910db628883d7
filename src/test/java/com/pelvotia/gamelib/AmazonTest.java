/*
 * Robolectric tests of the Amazon-store path, driven through GameHarness. Before each test, reset
 * switches the settings to app_store "amazon" and returns the WhisperSyncWrapper singleton to its
 * starting state. The helpers advance the main looper, read values from the fake Whispersync
 * cloud, seed the cloud and local JSON files, and toggle the network. The tests cover the
 * five-second wait for cloud data, profile slots mirrored into the cloud, the local-or-global
 * conflict choice including the restart path, and achievements kept offline and sent once
 * GameCircle is ready.
 */
package com.pelvotia.gamelib;

import static com.pelvotia.gamelib.GameHarness.idle;
import static com.pelvotia.gamelib.GameHarness.logs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.amazon.ags.api.AmazonGamesClient;
import com.bigfishgames.bfglib.bfgSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The Amazon store: Whispersync start, profile slots, cloud conflicts, achievements. */
@RunWith(RobolectricTestRunner.class)
public class AmazonTest {
    /**
     * The id reported for androidAchievementEarned("first"): MainActivity's achievement prefix,
     * then "_", then the name.
     */
    static final String ACH = "YOUR_ACHIEVEMENT_PREFIX_first";
    /**
     * The same singleton serves every test, which is why reset nulls its fields by reflection.
     */
    final WhisperSyncWrapper w = WhisperSyncWrapper.getInstance();

    /** The store is amazon before anything reads the settings; the wrapper is as new, as in a new process. */
    @Before
    public void reset() throws Exception {
        idle();
        // Replaces the static sSettings with the bundled bfg_settings.json plus app_store
        // "amazon", so every later read of the settings sees the Amazon store.
        ReflectionHelpers.setStaticField(bfgSettings.class, "sSettings", new JSONObject(
                new String(Files.readAllBytes(Paths.get("src/main/assets/bfg_settings.json")))).put("app_store", "amazon"));
        for (String f : new String[] {"mActivity", "mGameDataMap", "mAmazonGamesClient", "mDlg"}) ReflectionHelpers.setField(w, f, null);
        // mState is a byte field, so the value is boxed as a Byte. Field.set does not narrow an
        // Integer into a byte field.
        ReflectionHelpers.setStaticField(WhisperSyncWrapper.class, "mState", (byte) -1);
    }

    /**
     * Advances the main looper clock by ms, runs the posts that fall due, then idles. For example,
     * run(4999) followed by run(1) lands exactly on the 5000 ms wait.
     */
    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    /**
     * Reads a developer string from one map of the fake client's game data. The tests expect null
     * for a key the wrapper has nulled.
     */
    static String cloud(String map, String key) {
        return AmazonGamesClient.getWhispersyncClient().getGameData().getMap(map).getDeveloperString(key).getValue();
    }

    /**
     * Achievement counter in the AMZN_ACHIEV_KEY map. "1" means earned but not yet sent; null
     * means sent.
     */
    static String pending() {
        return cloud(WhisperSyncWrapper.AMZN_ACHIEV_KEY, ACH);
    }

    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /**
     * Holds the real network while offline so online(true) can put it back. online(true) therefore
     * needs an earlier online(false); otherwise it sets null.
     */
    static NetworkInfo net;

    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? net : null);
    }

    /** The wait for cloud data, then the surface and focus that the window manager gives the game view. */
    static GGEGLSurfaceView play(GameHarness g) {
        // run(5000) lets the cloud-data wait expire before the surface is attached.
        run(5000);
        return g.startWithSurface();
    }

    /** Another device's progress in the cloud; on a later start this device synced another value. */
    static GameHarness cloudStart(boolean first) throws Exception {
        // Cloud progress is gold 50 in User_0. Local progress is empty on a first start; on a
        // later start it is gold 10, and IS_FIRST_START is false.
        Files.write(file("whispersync_cloud.json").toPath(), "{\"User_0\":{\"gold\":\"50\"}}".getBytes());
        Files.write(file("whispersync_local.json").toPath(), (first ? "{}" : "{\"User_0\":{\"gold\":\"10\"}}").getBytes());
        // commit writes synchronously, so the flag is in place before GameHarness creates the
        // activity that reads it.
        if (!first) RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putBoolean("IS_FIRST_START", false).commit();
        GameHarness g = new GameHarness();
        idle();
        return g;
    }

    @Test
    public void startWaitsFiveSecondsForCloudDataThenStartsAndAsksForRestore() {
        GameHarness g = new GameHarness();
        idle();
        // GameCircle reports ready at once, but the view appears only when the five seconds run
        // out.
        assertTrue(logs("WhisperSyncWrapper").contains("GameCircle ready"));
        run(4999);
        assertNull(g.view());
        run(1);
        assertNotNull(g.view());
        assertTrue(logs("bfgPurchase").contains("restorePurchase com.pelvotia.gamelib.full"));
        g.startWithSurface();
        GameHarness.awaitGame("setIsAmazon true");
        // Tell-a-friend on the Amazon store: a Kindle and the Amazon store link.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = mail.activityInfo.name = "mail";
        // With a resolver for SEND text/html, EmailSender finds a mail app and starts the chooser
        // instead of showing its toast.
        shadowOf(g.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), mail);
        GameActivity.g_GLThread.bfgTaF();
        idle();
        // The chooser carries the mail intent in EXTRA_INTENT.
        Intent sent = shadowOf(g.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).contains("Kindle"));
        assertTrue(sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("http://www.amazon.com/gp/mas/dl/android?p=com.pelvotia.gamelib"));
        g.finish();
    }

    @Test
    public void profileSlotsMirrorIntoTheCloudAndLeavingFlushesAndReleases() throws Exception {
        GameHarness g = new GameHarness();
        play(g);
        GGEGLSurfaceView.GLThread t = GameActivity.g_GLThread;
        // Slot 2 is kept in the cloud map "User_2".
        t.androidSetCurrentSlot(2);
        t.androidSetIntegerValue("lives", 7);
        t.androidSetFloatValue("speed", 1.5f);
        t.androidSetBoolValue("sound", true);
        t.androidSetBoolValue("music", false);
        t.androidSetStringValue("name", "Ann");
        // Booleans read back as 1 and 0.
        assertEquals("7 1.5 1 0 Ann", t.androidGetIntegerValue("lives") + " " + t.androidGetFloatValue("speed") + " "
                + t.androidGetBoolValue("sound") + " " + t.androidGetBoolValue("music") + " " + t.androidGetStringValue("name"));
        t.androidSaveUser();
        assertEquals("7", cloud("User_2", "lives"));
        assertEquals("Ann", cloud("User_2", "name"));
        t.androidResetProfile();
        assertNull(t.androidGetIntegerValue("lives"));
        // stars is set after the reset and reaches the cloud only when the slot changes, so
        // switching slots saves the slot being left.
        t.androidSetIntegerValue("stars", 3);
        t.androidSetCurrentSlot(1);
        assertNull(t.androidGetIntegerValue("stars"));
        assertEquals("3", cloud("User_2", "stars"));
        g.finish();
        // On finish, the cloud file holds only stars for User_2, because the reset dropped the
        // other keys; the client is then released.
        assertTrue(new String(Files.readAllBytes(file("whispersync_cloud.json").toPath())).contains("\"User_2\":{\"stars\":\"3\"}"));
        assertNull(AmazonGamesClient.getWhispersyncClient());
    }

    @Test
    public void cloudDataIsAdoptedOnFirstStartElseTheUserKeepsLocalProgress() throws Exception {
        GameHarness g = cloudStart(true);
        g.startWithSurface();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // On a first start, the cloud value is adopted without any dialog.
        assertEquals("50", GameActivity.g_GLThread.androidGetIntegerValue("gold"));
        g.finish();
        reset();
        g = cloudStart(false);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(choice.isShowing());
        // While the choice is open, the end of the five-second wait does not start the game.
        run(5000);
        assertNull(g.view());
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Info on SDK 35
        assertEquals("Information", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The info button opens another dialog and leaves the choice showing.
        assertTrue(choice.isShowing());
        choice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Use local progress
        idle();
        assertFalse(choice.isShowing());
        g.startWithSurface();
        assertEquals("10", GameActivity.g_GLThread.androidGetIntegerValue("gold"));
        // Keeping local progress also pushes it to the cloud, replacing 50 with 10.
        assertEquals("10", cloud("User_0", "gold"));
        g.finish();
    }

    @Test
    public void globalProgressIsTakenInPlaceOrByARestartOnceTheGameRuns() throws Exception {
        GameHarness g = cloudStart(false);
        // Taken before the game runs, global progress is loaded in place with no restart.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // global on SDK 35
        idle();
        g.startWithSurface();
        assertEquals("50", GameActivity.g_GLThread.androidGetIntegerValue("gold"));
        g.finish();
        reset();
        g = cloudStart(false);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        online(false); // the wait for cloud data ends without it, so the game starts under the open choice
        play(g);
        // Once the game runs, global progress shows a progress dialog and a restart toast,
        // schedules an alarm, and leaves the cloud value for the restarted app.
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(g.activity.getString(R.string.restarting_app), ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf((AlarmManager) g.activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertEquals("50", cloud("User_0", "gold"));
        // The posted System.exit(2) would end the JVM: take it off the main queue before anything idles.
        Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        while (m.getCallback() == null || !String.valueOf(m.getCallback().getClass().getEnclosingMethod()).contains("restartApplication"))
            m = ReflectionHelpers.getField(m, "next");
        // The exit is posted 2000 ms ahead.
        assertEquals(2000, m.getWhen() - SystemClock.uptimeMillis());
        m.getTarget().removeCallbacks(m.getCallback());
        g.finish();
    }

    @Test
    public void achievementsWaitOfflineAndAreSentOneSecondAfterReady() throws Exception {
        online(false);
        GameHarness g = new GameHarness();
        play(g);
        assertTrue(logs("WhisperSyncWrapper").contains("GameCircle not ready CANNOT_INITIALIZE"));
        GameActivity.g_GLThread.androidAchievementEarned("first");
        // Offline, the earned achievement is only recorded as pending.
        assertEquals("1", pending());
        GameActivity.g_GLThread.androidShowAchievementsOverlay();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("GameCircle Client is not available"));
        g.finish();
        reset();
        online(true);
        g = new GameHarness();
        idle();
        assertTrue(logs("WhisperSyncWrapper").contains("GameCircle ready"));
        // After a ready start, nothing is sent until one second has passed; then the pending
        // achievement goes out at 100 and its counter is cleared.
        assertTrue(logs("AchievementsClient").isEmpty());
        run(1000);
        assertEquals(List.of("updateProgress " + ACH + " 100.0"), logs("AchievementsClient"));
        assertNull(pending());
        play(g);
        GameActivity.g_GLThread.androidAchievementEarned("first");
        // With the client ready, a new earn is sent at once, so the same update is logged twice.
        assertEquals(2, Collections.frequency(logs("AchievementsClient"), "updateProgress " + ACH + " 100.0"));
        GameActivity.g_GLThread.androidShowAchievementsOverlay();
        assertTrue(logs("AchievementsClient").contains("showAchievementsOverlay"));
        g.finish();
    }

    @Test
    public void saveDataRulesAndTheAchievementsMapNeverInASlot() {
        online(false);
        GameHarness g = new GameHarness();
        play(g);
        GGEGLSurfaceView.GLThread t = GameActivity.g_GLThread;
        t.androidSetCurrentSlot(4);
        t.androidSetIntegerValue("a", 1);
        t.androidSetIntegerValue("b", 2);
        t.androidSaveUser();
        t.androidResetProfile();
        t.androidSetIntegerValue("a", 3);
        t.androidSaveUser(); // fewer than ten: mirrored, a removed key nulled
        assertEquals("3", cloud("User_4", "a"));
        assertNull(cloud("User_4", "b"));
        t.androidResetProfile();
        t.androidSaveUser(); // empty: every cloud string nulled
        assertNull(cloud("User_4", "a"));
        t.androidSetCurrentSlot(5);
        for (int i = 0; i < 12; i++) t.androidSetIntegerValue("k" + i, i);
        // Slot 5 gets twelve keys, passing the ten-key threshold.
        t.androidSaveUser(); // ten or more: all written
        for (int i = 0; i < 12; i++) assertEquals("" + i, cloud("User_5", "k" + i));
        t.androidAchievementEarned("first");
        // Resolving conflicts keeps the pending achievement, and the achievements map never
        // becomes a profile slot.
        w.resolveConflicts(false, false);
        assertEquals("1", pending());
        assertFalse(ReflectionHelpers.<Map<String, ?>>getField(w, "mSlots").containsKey(WhisperSyncWrapper.AMZN_ACHIEV_KEY));
        g.finish();
    }
}
