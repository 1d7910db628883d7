// Stand-in for the native game (the engine's JNI surface). It runs a plain frame loop and logs each
// call that reaches the game under the tag "GGEGameLib", so a run shows what the game received.
package com.pelvotia.gamelib;

import android.util.Log;

public class GGEGameLib {
    private static final String TAG = "GGEGameLib";
    /** Frame pace of the loop, about 60 frames a second. */
    private static final long FRAME_MS = 16;
    /** Set on the render thread by shutdown, which processEvents calls once an exit was requested. */
    private static final ThreadLocal<Boolean> sShutdown = new ThreadLocal<Boolean>();

    public static void setIsAmazon(GGEGLSurfaceView.GLThread t, boolean isAmazon) { Log.d(TAG, "setIsAmazon " + isAmazon); }

    /** The game loop: events, then a buffer flip, each frame, until shutdown ends it. */
    public static void run(GGEGLSurfaceView.GLThread t) {
        Log.d(TAG, "run");
        sShutdown.set(false);
        long frames = 0;
        while (!sShutdown.get()) {
            t.processEvents();
            if (sShutdown.get()) break;
            t.flipGlBuffers();
            if (++frames % 60 == 0) Log.d(TAG, "frames " + frames);
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        Log.d(TAG, "run ended after " + frames + " frames");
    }

    public static void shutdown(GGEGLSurfaceView.GLThread t) {
        Log.d(TAG, "shutdown");
        sShutdown.set(true);
    }

    public static void surfaceCreated(GGEGLSurfaceView.GLThread t) { Log.d(TAG, "surfaceCreated"); }

    public static void sizeChanged(GGEGLSurfaceView.GLThread t, int w, int h) { Log.d(TAG, "sizeChanged " + w + "x" + h); }

    public static void onPause(GGEGLSurfaceView.GLThread t) { Log.d(TAG, "onPause"); }

    public static void onResume(GGEGLSurfaceView.GLThread t) { Log.d(TAG, "onResume"); }

    public static void onVideoEnd(GGEGLSurfaceView.GLThread t) { Log.d(TAG, "onVideoEnd"); }

    public static void saveUserData(GGEGLSurfaceView.GLThread t) { Log.d(TAG, "saveUserData"); }

    public static void handleTouchEvent(GGEGLSurfaceView.GLThread t, float x, float y, int action, int pointers, int count, int id) {
        Log.d(TAG, "handleTouchEvent " + x + "," + y + " action " + action + " pointers " + pointers + " id " + id);
    }

    public static void onLongPress(GGEGLSurfaceView.GLThread t) { Log.d(TAG, "onLongPress"); }

    public static void onBackBtnClick(GGEGLSurfaceView.GLThread t) { Log.d(TAG, "onBackBtnClick"); }

    public static void onBuyEnd(GGEGLSurfaceView.GLThread t) { Log.d(TAG, "onBuyEnd"); }

    public static void onBuyFailed(GGEGLSurfaceView.GLThread t) { Log.d(TAG, "onBuyFailed"); }

    public static void onMainMenuTapped(GGEGLSurfaceView.GLThread t) { Log.d(TAG, "onMainMenuTapped"); }
}
