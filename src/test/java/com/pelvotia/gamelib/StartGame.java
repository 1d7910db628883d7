package com.pelvotia.gamelib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The start command (see README): runs the launcher under Robolectric as a phone would and prints
 * the app's log. It asserts nothing and is left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        GameHarness game = new GameHarness();
        game.startWithSurface();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        game.finish();
        ShadowLog.stream = null;
    }
}
