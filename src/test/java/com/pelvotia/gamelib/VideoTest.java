/*
 * Tests the game's video playback under Robolectric. Each test makes the render thread's video
 * calls, takes the player activity the launcher starts, builds it and hands its VideoView a
 * prepared MediaPlayer. It then advances the main looper to check the subtitles and what the game
 * hears, through the harness's log of game calls. The setup method starts the harness with a
 * surface, clears the stored video bundle and reads the GL thread, and finish ends the harness
 * after every test.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** Videos as the game plays them. ShadowVideoView has no decoder: the test hands it a prepared MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    GameHarness g;
    GGEGLSurfaceView.GLThread t;

    @Before
    public void start() {
        // Every media source reports a 10000 ms duration and no preparation delay, so prepare() in
        // prepared returns a ready player at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        g = new GameHarness();
        g.startWithSurface();
        // Each test starts with no stored video state; the second test shows this bundle later
        // holds "stopPosition".
        g.activity.setVideoBundle(null);
        // Read only after startWithSurface, which is when the tests expect the render thread to
        // exist.
        t = GameActivity.g_GLThread;
    }

    @After
    public void finish() {
        g.finish();
    }

    Intent next() {
        // Each call takes the oldest launch not yet taken, so calls must follow the order of the
        // androidVideoPlay and controller calls that start players.
        return shadowOf(g.activity).getNextStartedActivity();
    }

    static FullScreenVideoPlayer full(Intent i) {
        // setup() runs the player through create, start and resume and makes it visible, so its
        // views and listeners exist on return.
        return Robolectric.buildActivity(FullScreenVideoPlayer.class, i).setup().get();
    }

    /**
     * The shadow VideoView never prepares anything itself, so this builds and prepares a
     * MediaPlayer and fires the view's own prepared listener with it, as a decoder would.
     */
    static MediaPlayer prepared(VideoView v) throws Exception {
        MediaPlayer m = new MediaPlayer();
        m.setDataSource("video");
        m.prepare();
        shadowOf(v).getOnPreparedListener().onPrepared(m);
        return m;
    }

    /**
     * Moves the main looper clock forward by ms, running any subtitle show or hide posted within
     * that time, then reads the text.
     */
    static String after(long ms, TextView v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return v.getText().toString();
    }

    /**
     * Counts repeats of one entry in the game's call log, for events that may happen more than
     * once, such as onVideoEnd.
     */
    static int count(String line) {
        return Collections.frequency(GameHarness.game(), line);
    }

    @Test
    public void fullScreenVideoShowsSkipAndSubtitlesAndSkipTellsTheGame() throws Exception {
        t.androidVideoAddSubtitle("one", 1, 2);
        t.androidVideoAddSubtitle("two", 3, 4);
        t.androidVideoPlay("movies/intro.mp4", false, "Skip");
        Intent i = next();
        assertEquals(FullScreenVideoPlayer.class.getName(), i.getComponent().getClassName());
        FullScreenVideoPlayer p = full(i);
        TextView skip = p.findViewById(R.id.skipText), sub = p.findViewById(R.id.subtitlesText);
        VideoView v = p.findViewById(R.id.videoView);
        assertEquals("Skip", skip.getText().toString());
        // no raw resource is packed, so the id is 0; "movies/intro.mp4" is looked up as "intro"
        assertEquals("android.resource://com.pelvotia.gamelib/raw/"
                + p.getResources().getIdentifier("intro", "raw", p.getPackageName()), shadowOf(v).getVideoURIString());
        assertTrue(prepared(v).isPlaying());
        // Times are seconds from the start: "one" spans 1 to 2 s and "two" 3 to 4 s, so the reads
        // at 0.5, 1.5, 2.5, 3.5 and 4.5 s give empty, one, empty, two, empty.
        assertEquals("", after(500, sub));
        assertEquals("one", after(1000, sub));
        assertEquals("", after(1000, sub));
        assertEquals("two", after(1000, sub));
        assertEquals("", after(1000, sub));
        skip.performClick();
        assertTrue(p.isFinishing());
        GameHarness.awaitGame("onVideoEnd");
    }

    @Test
    public void leavingMidVideoStoresThePositionAndTheGameReopensThePlayerThere() throws Exception {
        t.androidVideoAddSubtitle("under way", 3, 6);
        t.androidVideoAddSubtitle("ended", 1, 2);
        t.androidVideoPlay("intro", false, "Skip");
        // The launcher goes to the background before the player it launched is built.
        g.controller.pause().stop();
        ActivityController<FullScreenVideoPlayer> c = Robolectric.buildActivity(FullScreenVideoPlayer.class, next()).setup();
        VideoView v = c.get().findViewById(R.id.videoView);
        prepared(v);
        v.start(); // the decoder's part: the view plays at 4 s
        v.seekTo(4000);
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = home.baseActivity = new ComponentName("com.example.home", "Home");
        // A home app is made the only running task before the player stops, which the assertions
        // below tie to storing the position and saving user data.
        shadowOf((ActivityManager) g.activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(home));
        c.pause().stop().destroy(); // the user goes home; relaunching the launcher clears the player
        assertEquals(4000, g.activity.getVideoBundle().getInt("stopPosition"));
        assertTrue(GameHarness.game().contains("saveUserData"));

        g.controller.start();
        Intent i = next();
        assertEquals(FullScreenVideoPlayer.class.getName(), i.getComponent().getClassName());
        FullScreenVideoPlayer p = full(i);
        v = p.findViewById(R.id.videoView);
        TextView sub = p.findViewById(R.id.subtitlesText);
        MediaPlayer m = prepared(v);
        // The stored 4000 ms position is applied as a seek before any play, so the player is still
        // paused here.
        assertEquals(4000, shadowOf(m).getPendingSeek()); // seek first, then play
        assertFalse(m.isPlaying());
        v.seekTo(4000);
        // Only after the seek is repeated and the looper idles must playback have begun.
        GameHarness.idle();
        assertTrue(m.isPlaying());
        // "ended" was added last: reposted, its show and hide would run after "under way" showed
        assertEquals("under way", sub.getText().toString());
        // "under way" spans 3 to 6 s and the video resumed at 4 s: it still shows at 5.9 s and is
        // gone by 6.1 s.
        assertEquals("under way", after(1900, sub));
        assertEquals("", after(200, sub));
        p.findViewById(R.id.skipText).performClick();
        GameHarness.awaitGame("onVideoEnd");
        // Ending the video clears the stored bundle, so no later start of the launcher reopens the
        // player.
        assertNull(g.activity.getVideoBundle());
        // Brings the launcher back to resumed before finish.
        g.controller.resume();
    }

    @Test
    public void windowedVideoPlaysInItsRectangleAndCompletionTellsTheGame() throws Exception {
        t.androidVideoAddSubtitle("hello", 1, 2);
        // Left, top, width and height in pixels, which the assertion below finds as the box's
        // margins and size.
        t.androidVideoSetRect(10, 20, 300, 200);
        t.androidVideoPlay("movies/intro.mp4", false, "Skip");
        Intent i = next();
        assertEquals(VideoPlayer.class.getName(), i.getComponent().getClassName());
        VideoPlayer p = Robolectric.buildActivity(VideoPlayer.class, i).setup().get();
        // The content view's first child holds the box, whose children are, in order, the video,
        // the skip text and the subtitles.
        ViewGroup box = (ViewGroup) ((ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) box.getLayoutParams();
        assertEquals(List.of(10, 20, 300, 200), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        VideoView v = (VideoView) box.getChildAt(0);
        TextView sub = (TextView) box.getChildAt(2);
        assertEquals("Skip", ((TextView) box.getChildAt(1)).getText().toString());
        MediaPlayer m = prepared(v);
        assertTrue(v.isPlaying());
        // "hello" spans 1 to 2 s, so it shows at 1.5 s and is gone at 2.5 s.
        assertEquals("hello", after(1500, sub));
        assertEquals("", after(1000, sub));
        // The completion listener is fired directly, as the end of the video would.
        shadowOf(v).getOnCompletionListener().onCompletion(m);
        assertTrue(p.isFinishing());
        GameHarness.awaitGame("onVideoEnd");
    }

    @Test
    public void aVideoThatCannotPlayClosesEitherPlayerOnceWithoutTheErrorDialog() {
        t.androidVideoSetRect(0, 0, 100, 100);
        t.androidVideoPlay("none", false, "");
        VideoPlayer w = Robolectric.buildActivity(VideoPlayer.class, next()).setup().get();
        ViewGroup box = (ViewGroup) ((ViewGroup) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // true: the error is handled, so VideoView shows no dialog and calls no completion
        assertTrue(shadowOf((VideoView) box.getChildAt(0)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertTrue(w.isFinishing());
        // The second play opens the full-screen player, so the error path is checked in both
        // players.
        t.androidVideoPlay("none", false, "");
        FullScreenVideoPlayer f = full(next());
        assertTrue(shadowOf((VideoView) f.findViewById(R.id.videoView)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertTrue(f.isFinishing());
        GameHarness.idle();
        // Exactly two: one end per failed player.
        assertEquals(2, count("onVideoEnd"));
    }

    @Test
    public void unlockResumesTheGameOrTheOpenVideo() throws Exception {
        ShadowKeyguardManager k = shadowOf((KeyguardManager) g.activity.getSystemService(Context.KEYGUARD_SERVICE));
        // Restricted input mode reports the keyguard as locked.
        k.setinRestrictedInputMode(true);
        g.controller.pause();
        int n = count("onResume");
        g.controller.resume();
        // Resuming while locked does not tell the game.
        assertEquals(n, count("onResume"));
        k.setinRestrictedInputMode(false);
        // Only the user-present broadcast after unlocking resumes the game, once.
        g.activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        GameHarness.idle();
        assertEquals(n + 1, count("onResume"));

        t.androidVideoPlay("intro", false, "Skip");
        k.setinRestrictedInputMode(true);
        FullScreenVideoPlayer p = full(next());
        VideoView v = p.findViewById(R.id.videoView);
        // While locked the player leaves its video unset.
        assertNull(shadowOf(v).getVideoURIString());
        p.onWindowFocusChanged(false); // focus goes before the unlock
        k.setinRestrictedInputMode(false);
        g.activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        GameHarness.idle();
        assertNotNull(shadowOf(v).getVideoURIString());
        // With a video open, the unlock starts the video instead of resuming the game.
        assertEquals(n + 1, count("onResume"));
        p.findViewById(R.id.skipText).performClick();
    }

    @Test
    public void emptyNameClosesAtOnceAndVolumeAndExpansionUriReachThePlayer() throws Exception {
        // An empty name makes the player finish as soon as it is built, and the game still gets
        // onVideoEnd.
        t.androidVideoPlay("", false, "Skip");
        assertTrue(full(next()).isFinishing());
        GameHarness.awaitGame("onVideoEnd");

        GameActivity.USE_EXTENSION_FILES = true;
        // Volume 40 reaches the player as 40 / 100 = 0.4, checked on the left channel below.
        t.androidSetVideoVolume(40);
        t.androidVideoPlay("movies/intro.mp4", false, "Skip");
        FullScreenVideoPlayer p = full(next());
        VideoView v = p.findViewById(R.id.videoView);
        // With the extension files flag set, the path "movies/intro.mp4" is served by the content
        // provider under its file name alone.
        assertEquals("content://com.pelvotia.gamelib.provider.VideoProvider/intro.mp4", shadowOf(v).getVideoURIString());
        assertEquals(0.4f, shadowOf(prepared(v)).getLeftVolume(), 0.001f);
        p.findViewById(R.id.skipText).performClick();
        GameActivity.USE_EXTENSION_FILES = false;
    }
}
