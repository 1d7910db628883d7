/*
 * Robolectric tests of GGEMediaPlayer's three music channels and of GGESound's PCM output, both
 * created through the render thread's factory methods. Every media source gets a 1000 ms duration
 * with no preparation delay. Advancing the main looper past that duration therefore completes any
 * non-looping sound. Private players and tracks are read by reflection to check their states.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Music on three channels and the PCM sound, as the game asks for them through the render thread. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private GameHarness game;

    @Before
    public void start() {
        // MediaInfo(1000, 0) is the duration in milliseconds and the preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        game = new GameHarness();
        game.startWithSurface();
    }

    @After
    public void end() {
        game.finish();
    }

    /**
     * Looks only at fields declared on the owner's runtime class, not on its superclasses.
     */
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        @SuppressWarnings("unchecked") T value = (T) f.get(owner);
        return value;
    }

    @Test
    public void musicPlaysOnThreeChannelsWithThePathRules() throws Exception {
        GGEMediaPlayer music = GameActivity.g_GLThread.androidCreateMediaPlayer();
        music.play(0, "data/res/music/theme.m4a", true);
        music.play(1, "data/res/sounds/click.wav", false);
        ShadowMediaPlayer second = shadowOf((MediaPlayer) field(music, "mSecondPlayer"));
        MediaPlayer player = field(music, "mFirstPlayer");
        ShadowMediaPlayer first = shadowOf(player);
        assertEquals(State.STARTED, first.getState());
        assertTrue(player.isLooping());
        assertEquals(State.STARTED, second.getState());
        // Neither "data/res/..." path causes a BLAM_DEBUG log, so both were found.
        assertTrue(GameHarness.logs("BLAM_DEBUG").isEmpty());
        // A sound that has ended is not started again by a pause and a resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(State.PLAYBACK_COMPLETED, second.getState());
        music.pause(1);
        music.resume(1);
        assertEquals(State.PLAYBACK_COMPLETED, second.getState());

        music.pause(0);
        assertEquals(State.PAUSED, first.getState());
        music.resume(0);
        assertEquals(State.STARTED, first.getState());
        music.setVolume(0, 0.5f, 0.25f);
        assertEquals(0.5f, first.getLeftVolume(), 0f);
        music.stop(0);
        assertEquals(State.STOPPED, first.getState());
        music.release(0);
        music.release(1);
        assertNull(field(music, "mFirstPlayer"));

        // A missing file leaves an unprepared player and says so.
        music.play(2, "res/music/none.m4a", false);
        // A missing file leaves the player IDLE and adds exactly one log line.
        assertEquals(State.IDLE, shadowOf((MediaPlayer) field(music, "mThirdPlayer")).getState());
        assertEquals(1, GameHarness.logs("BLAM_DEBUG").size());
        music.release(2);
    }

    @Test
    public void theLatestMusicStartedInBackgroundIsQueuedPerChannelAndReplayedOnResume() throws Exception {
        GGEMediaPlayer music = GameActivity.g_GLThread.androidCreateMediaPlayer();
        music.setVolume(2, 0.3f, 0.3f);
        // With the activity paused and stopped, play creates no player. The second play on channel
        // 2 replaces the first, so only the looping theme is queued.
        game.controller.pause().stop();
        music.play(2, "click.wav", false);
        music.play(2, "res/music/theme.m4a", true);
        assertNull(field(music, "mThirdPlayer"));

        // Resuming starts the queued track and applies the 0.3 volume that was set before it was
        // queued.
        game.controller.start().resume();
        MediaPlayer player = field(music, "mThirdPlayer");
        ShadowMediaPlayer third = shadowOf(player);
        assertEquals(State.STARTED, third.getState());
        assertTrue(player.isLooping());
        assertEquals(0.3f, third.getLeftVolume(), 0f);
        music.release(2);
    }

    @Test
    public void pcmSoundWritesItsSamplesAndFollowsPlayPauseStop() throws Exception {
        AtomicInteger written = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        GGESound mono = GameActivity.g_GLThread.androidCreateSound(8000, 1, 8, 0, false);
        AudioTrack monoTrack = field(mono, "mAudioTrack");
        // 8 bits per sample and 1 channel give 8-bit mono; the next case, with 16 bits and 2
        // channels, gives 16-bit stereo.
        assertEquals(AudioFormat.ENCODING_PCM_8BIT, monoTrack.getAudioFormat());
        assertEquals(1, monoTrack.getChannelCount());
        mono.release();

        GGESound sound = GameActivity.g_GLThread.androidCreateSound(22050, 2, 16, 0, false);
        AudioTrack track = field(sound, "mAudioTrack");
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());
        assertEquals(2, track.getChannelCount());
        // The minimum buffer size is the unit the writes are measured in.
        int chunk = field(sound, "mMinBufferSize");
        sound.setPitch(11025);
        sound.setVolume(0.5f, 0.5f);
        sound.play();
        assertTrue(sound.isPlaying());
        sound.pause();
        assertFalse(sound.isPlaying());
        sound.play();
        // Only nSize bytes of the larger buffer are written. With chunk = 1000, for example, that
        // is 2010 bytes: two full chunks and 10 more.
        sound.writeSamples(new byte[chunk * 3], chunk * 2 + 10);
        // Polls for up to five seconds until playback ends.
        for (int i = 0; i < 500 && sound.isPlaying(); i++) Thread.sleep(10);
        // All nSize bytes go out in chunks of the minimum buffer size; then the sound counts as stopped.
        assertFalse(sound.isPlaying());
        assertEquals(chunk * 2 + 10, written.get());
        // A second write that comes while the first is under way follows it, and neither is cut off.
        sound.play();
        written.set(0);
        sound.writeSamples(new byte[chunk * 400], chunk * 400);
        sound.writeSamples(new byte[chunk * 400], chunk * 400);
        for (int i = 0; i < 500 && sound.isPlaying(); i++) Thread.sleep(10);
        // Two writes of 400 chunks each give 800 chunks in total.
        assertEquals(chunk * 800, written.get());
        sound.stop();
        // stop leaves the track paused; only release stops it.
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        sound.release();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
    }
}
