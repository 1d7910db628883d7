package com.pelvotia.gamelib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Plays the phone around the launcher: lifecycle, surface, focus; reads what reached the game. */
class GameHarness {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    /** Resets the static state that a previous test left, then creates, starts and resumes the launcher. */
    GameHarness() {
        GameActivity.NEED_TO_START_GAME = false;
        GameActivity.IS_EXTENSION_DOWNLOADED = false;
        GameActivity.STARTED_TO_DOWNLOAD_EXTENSION_FILES = false;
        GameActivity.mMainExpansionFile = null;
        GameActivity.mBillingAvailable = false;
        ShadowLog.clear();
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        activity = controller.get();
    }

    /** Runs the main looper (branding, posted work) until the game view exists. */
    GGEGLSurfaceView startGame() {
        for (int i = 0; i < 100 && view() == null; i++) idle();
        return view();
    }

    GGEGLSurfaceView view() {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildCount() > 0 && content.getChildAt(0) instanceof GGEGLSurfaceView
                ? (GGEGLSurfaceView) content.getChildAt(0) : null;
    }

    /** What the window manager does on a phone: a surface of the display's size and window focus. */
    GGEGLSurfaceView startWithSurface() {
        GGEGLSurfaceView v = startGame();
        SurfaceHolder holder = v.getSurfaceHolder();
        v.surfaceCreated(holder);
        v.surfaceChanged(holder, 0, GameActivity.mDisplayWidth, GameActivity.mDisplayHeight);
        controller.windowFocusChanged(true);
        awaitGame("sizeChanged");
        return v;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lines the game stand-in logged. */
    static List<String> game() {
        return logs("GGEGameLib");
    }

    static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) lines.add(item.msg);
        return lines;
    }

    /** Idles the main looper until the game has logged a line that starts with the given text. */
    static String awaitGame(String start) {
        for (int i = 0; i < 500; i++) {
            for (String line : game()) if (line.startsWith(start)) return line;
            idle();
        }
        throw new AssertionError("the game never got " + start + "; it got " + game());
    }

    /** Pauses and destroys the launcher; the window goes away, which ends the render thread. */
    void finish() {
        controller.pause().stop().destroy();
    }
}
