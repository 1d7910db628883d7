/*
 * Each test starts a launcher with a surface, waits for rendered frames and clears the log so
 * counts see only the test's own lines. It then drives the render thread through the activity, the
 * view or the GLThread methods the game calls. Pauses, focus and surface loss are checked by the
 * thread's state and by the game's log lines. Blocking dialogs are exercised from a separate
 * thread that stands in for the render thread while the main looper is idled.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** The render thread's life, input, device facts and dialogs, as the game and the phone drive them. */
@RunWith(RobolectricTestRunner.class)
public class RenderThreadTest {
    private GameHarness game;
    private GGEGLSurfaceView view;
    private GGEGLSurfaceView.GLThread thread;

    @Before
    public void start() {
        game = new GameHarness();
        view = game.startWithSurface();
        thread = GameActivity.g_GLThread;
        // Waiting for frames makes sure the loop runs before the test pauses or halts it.
        GameHarness.awaitGame("frames");
        // Startup lines cleared here would otherwise inflate the counts below.
        ShadowLog.clear();
    }

    @After
    public void end() {
        game.finish();
    }

    private static int count(String line) {
        // Counts whole-line matches only, so "onPause" does not match longer lines.
        return Collections.frequency(GameHarness.game(), line);
    }

    private static void awaitState(Thread t, Thread.State state) {
        // Polls up to 500 idles of about 10 ms each, then asserts, so a thread that never reaches
        // the state fails with both states shown.
        for (int i = 0; i < 500 && t.getState() != state; i++) GameHarness.idle();
        assertEquals(state, t.getState());
    }

    @Test
    public void pauseDropsTheSurfaceAndResumeReportsCreatedThenSize() {
        game.controller.pause();
        assertEquals(1, count("onPause"));
        // With its surface gone the render thread parks in WAITING instead of spinning.
        awaitState(thread, Thread.State.WAITING);
        game.controller.resume();
        GameHarness.awaitGame("sizeChanged");
        // surfaceCreated must be the line right before sizeChanged on resume.
        assertEquals(GameHarness.game().indexOf("surfaceCreated") + 1, GameHarness.game().indexOf(GameHarness.awaitGame("sizeChanged")));
        assertEquals(1, count("onResume"));
    }

    @Test
    public void focusPausesAndResumesTheRunningGameUnlessTheImageViewerShows() {
        // The activity hands focus to the view, and the window gives it to the view too.
        game.controller.windowFocusChanged(false);
        int paused = count("onPause");
        // At least one onPause, since both the activity and the window pass focus on.
        assertTrue(paused > 0);
        awaitState(thread, Thread.State.WAITING);
        game.controller.windowFocusChanged(true);
        assertTrue(GameHarness.game().contains("onResume"));
        game.activity.setImageViewerShow(true);
        // Focus lost while the image viewer shows leaves the game running, so the onPause count
        // stays the same.
        game.controller.windowFocusChanged(false);
        game.activity.setImageViewerShow(false);
        assertEquals(paused, count("onPause"));
        game.controller.windowFocusChanged(true);
    }

    @Test
    public void aLostSurfaceMakesTheThreadWaitAndHaltEndsTheLoop() {
        // Losing the surface alone parks the thread; it does not end it.
        view.surfaceDestroyed(view.getSurfaceHolder());
        awaitState(thread, Thread.State.WAITING);
        view.surfaceCreated(view.getSurfaceHolder());
        // Halting after the surface returns ends the loop, and the game logs shutdown.
        thread.androidAppHalt();
        awaitState(thread, Thread.State.TERMINATED);
        assertTrue(GameHarness.game().contains("shutdown"));
    }

    @Test
    public void touchesReachTheGameWithIdAndPosition() {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        props[0].id = 0;
        props[1].id = 7;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[0].x = 10;
        coords[0].y = 20;
        coords[1].x = 30;
        coords[1].y = 40;
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 11, 21, 0));
        // The pointer index 1 goes in the action's pointer-index bits; the game gets that
        // pointer's position (30,40) and id 7.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 12, 22, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 12, 22, 0));
        GameHarness.idle();
        // The game's action codes: down and pointer down give 1, move 2, up and pointer up 3, and
        // cancel -1 at 0,0.
        assertEquals(java.util.Arrays.asList(
                "handleTouchEvent 10.0,20.0 action 1 pointers 1 id 0",
                "handleTouchEvent 11.0,21.0 action 2 pointers 1 id 0",
                "handleTouchEvent 30.0,40.0 action 1 pointers 2 id 7",
                "handleTouchEvent 30.0,40.0 action 3 pointers 2 id 7",
                "handleTouchEvent 12.0,22.0 action 3 pointers 1 id 0",
                "handleTouchEvent 0.0,0.0 action -1 pointers 1 id 0"), GameHarness.game());

        // A down stamped now and held for one second of looper time yields one long press.
        view.onTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, count("onLongPress"));

        // A view made by the AttributeSet constructor takes touches too; its thread ends after this one.
        GGEGLSurfaceView other = new GGEGLSurfaceView(game.activity, null, game.activity.getAssets(), new Handler());
        other.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 6, 0));
        GameHarness.idle();
        assertTrue(GameHarness.game().contains("handleTouchEvent 5.0,6.0 action 3 pointers 1 id 0"));
        // requestExitAndWait blocks until the thread ends, so it runs on a thread of its own
        // instead of the test's.
        new Thread(GameActivity.g_GLThread::requestExitAndWait).start();
    }

    @Test
    public void backReachesTheGameUnlessBlockedAndOnlyAfterTheGameStarted() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Back is consumed (true) and reaches the game once.
        assertTrue(game.activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, count("onBackBtnClick"));
        thread.androidBlockBackButton(true);
        game.activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        thread.androidBlockBackButton(false);
        thread.androidKeepScreenOn(true);
        // With the screen kept on, back does not reach the game either; the count stays 1 across
        // both blocked presses.
        game.activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        thread.androidKeepScreenOn(false);
        assertEquals(1, count("onBackBtnClick"));
        game.activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(2, count("onBackBtnClick"));
        // Other keys are not consumed.
        assertFalse(game.activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));

        // Before the game has started, back is not forwarded.
        GameActivity.IS_GAME_STARTED = false;
        game.activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        GameActivity.IS_GAME_STARTED = true;
        assertEquals(2, count("onBackBtnClick"));
    }

    @Test
    public void deviceFactsForTheGame() {
        assertEquals(game.activity.getFilesDir().getAbsolutePath(), thread.androidGetFilesDir());
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        // A German locale maps to index 3, a Finnish one to 0.
        assertEquals(3, thread.androidGetLocaleIndex());
        Locale.setDefault(new Locale("fi"));
        assertEquals(0, thread.androidGetLocaleIndex());
        Locale.setDefault(before);
        assertEquals(Build.VERSION.RELEASE, thread.androidGetOSString(0));
        assertEquals(Build.MODEL, thread.androidGetOSString(1));
        assertEquals(game.activity.getResources().getConfiguration().locale.getDisplayName(), thread.androidGetOSString(2));
        // Any index past 2 gives an empty string.
        assertEquals("", thread.androidGetOSString(3));
        assertEquals(Integer.valueOf(0), thread.androidGetScreenRotation());
        assertEquals(GameActivity.mDisplayWidth, thread.androidGetWindowWidth());
        assertEquals(GameActivity.mDisplayHeight, thread.androidGetWindowHeight());
        assertTrue(thread.androidIsFullBuild());

        thread.androidVibrate();
        assertEquals(300, shadowOf((Vibrator) game.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        thread.androidLaunchURL("https://example.com/more");
        // The URL is opened through the application, not the activity.
        Intent url = shadowOf(game.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://example.com/more", url.getDataString());
        thread.logAndroidMessage("hello");
        assertEquals("hello", GameHarness.logs("BLAM_DEBUG").get(0));

        // Keeping the screen on takes a wake lock; turning it off releases the lock only after a
        // delay between 1.9 and 2.1 seconds of looper time.
        thread.androidKeepScreenOn(true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        thread.androidKeepScreenOn(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(lock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(lock.isHeld());
    }

    /** Runs a blocking call of the game on a thread of its own, as the render thread would. */
    private static Thread blocking(Runnable call) {
        Thread t = new Thread(call);
        t.start();
        // Idles until the dialog appears, up to 500 rounds, because the call posts it to the main
        // looper and then blocks.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) GameHarness.idle();
        return t;
    }

    private static String answer(int button, Thread t, AtomicReference<String> result) throws InterruptedException {
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        // The caller is still blocked while the dialog is open.
        assertTrue(t.isAlive());
        box.getButton(button).performClick();
        GameHarness.idle();
        // Waits up to five seconds for the unblocked call to return.
        t.join(5000);
        // Resets the recorded dialog so the next blocking() waits for a new one.
        ShadowDialog.reset();
        return result.get();
    }

    @Test
    public void dialogsBlockTheGameUntilAnswered() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        ShadowDialog.reset();
        Thread t = blocking(() -> result.set(thread.androidShowAlertBox("Quit", "Sure?", "Yes", "No")));
        // Negative answers "1" and positive "0".
        assertEquals("1", answer(DialogInterface.BUTTON_NEGATIVE, t, result));
        t = blocking(() -> result.set(thread.androidShowAlertBox("Quit", "Sure?", "Yes", "No")));
        assertEquals("0", answer(DialogInterface.BUTTON_POSITIVE, t, result));
        t = blocking(() -> result.set(thread.androidShowAlertBox("Note", "Saved", "Ok", "")));
        // An empty negative label hides that button.
        assertEquals(android.view.View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals("0", answer(DialogInterface.BUTTON_POSITIVE, t, result));
        result.set("waiting");
        t = blocking(() -> {
            thread.androidShowMessageBox("Info", "Hello");
            result.set("answered");
        });
        // The message box has not returned before it is answered.
        assertEquals("waiting", result.get());
        assertEquals("answered", answer(DialogInterface.BUTTON_NEUTRAL, t, result));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
