/*
 * Checks that the launcher gets the game loop running, that destroying it ends the render thread,
 * with or without a surface, and that a second launcher in the same process starts the game again.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherReachesTheEngineLoopAndDestroyEndsTheRenderThread() {
        GameHarness game = new GameHarness();
        game.startWithSurface();
        GGEGLSurfaceView.GLThread thread = GameActivity.g_GLThread;
        assertTrue(GameHarness.game().contains("surfaceCreated"));
        // The size is reported larger side first; a 480x800 display gives "sizeChanged 800x480".
        assertEquals("sizeChanged " + Math.max(GameActivity.mDisplayWidth, GameActivity.mDisplayHeight) + "x"
                + Math.min(GameActivity.mDisplayWidth, GameActivity.mDisplayHeight), GameHarness.awaitGame("sizeChanged"));
        GameHarness.awaitGame("frames");
        game.finish();
        // The thread is already dead when finish() returns, so destroy waits for the render loop
        // to end.
        assertFalse(thread.isAlive());
        assertTrue(GameHarness.game().contains("shutdown"));

        // Launched again in the same process, the new launcher starts the game again.
        GameHarness again = new GameHarness();
        assertNotNull(again.startGame());
        again.finish();
    }

    @Test
    public void destroyBeforeTheViewHadASurfaceEndsTheRenderThread() {
        GameHarness game = new GameHarness();
        // The view exists but never got a surface.
        game.startGame();
        GGEGLSurfaceView.GLThread thread = GameActivity.g_GLThread;
        game.finish();
        assertFalse(thread.isAlive());
    }
}
