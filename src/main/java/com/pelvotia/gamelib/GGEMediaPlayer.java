package com.pelvotia.gamelib;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class can play audio through 3 audio channels.
 */
public class GGEMediaPlayer
{
    private static final String TAG = "GGEMediaPlayer";

	/**
	 * Singleton instance.
	 */
	private static final GGEMediaPlayer instance = new GGEMediaPlayer();

	/**
	 * Channel 1. Can play only one track.
	 */
	private MediaPlayer mFirstPlayer = null;
	private String mFirstChannelPath;
	private boolean mFirstChannelLooped = false;
	private boolean mFirstChannelPaused = false;
	private float mFirstChannelVolume = 0.0f;

	/**
     * Channel 2. Can play only one track.
     */
	private MediaPlayer mSecondPlayer = null;
	private String mSecondChannelPath;
	private boolean mSecondChannelLooped = false;
	private boolean mSecondChannelPaused = false;
	private float mSecondChannelVolume = 0.0f;

	/**
     * Channel 3. Can play only one track.
     */
	private MediaPlayer mThirdPlayer = null;
	private String mThirdChannelPath;
	private boolean mThirdChannelLooped = false;
	private boolean mThirdChannelPaused = false;
	private float mThirdChannelVolume = 0.0f;

	/**
	 * Saves the tracks that would be played while on Background.
	 */
	private static final List<TrackInfo> musicThatWasStartedInBackground = new ArrayList<TrackInfo>();

	/**
	 * Queued track for replay. Equality compares only the player number, so the queue keeps at
	 * most one track per channel.
	 */
	private class TrackInfo {
		public int playerNumber = -1;
		public String path = "";
		public boolean bLoops = false;
		public float volume = 0.0f;

		@Override
		public boolean equals(Object obj) {
			TrackInfo other = (TrackInfo) obj;
			return playerNumber == other.playerNumber;
		}
	}

	private GGEMediaPlayer(){}

	/**
	 * Loads an audio file and starts playing it.
	 *
	 * @param path Path of the audio file.
	 * @param bLoops Whether this track is looped or not.
	 * @return the media player
	 */
	private MediaPlayer loadAndPlay(String path, boolean bLoops)
	{
		// A player is always returned, even when loading fails. The caller then holds an
		// unprepared player that release can still free.
		MediaPlayer mediaPlayer = new MediaPlayer();

		// Plays the .wav file instead of the .m4a one.
        int indexOfM4aEnding = path.indexOf(".m4a");

        // Any ".m4a" in the path is swapped for ".wav", so "music/theme.m4a" loads
        // "music/theme.wav".
        if (indexOfM4aEnding != -1) {
            path = path.substring(0, indexOfM4aEnding); // Remove ".m4a"
            path += ".wav"; // Add .wav to the path
        }

		AssetFileDescriptor afd = null;
		try {
            if (GameActivity.USE_EXTENSION_FILES && GameActivity.mMainExpansionFile != null) // Uses APK Expansion Files
                afd = GameActivity.mMainExpansionFile.getAssetFileDescriptor(path);
            else
                afd = GameActivity.getInstance().getAssets().openFd(path);

			if (afd == null)
				Log.v("BLAM_DEBUG", String.format("BlamMediaPlayer1: error loading %1$s", path));
			else
			{
				mediaPlayer.setLooping(bLoops);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				mediaPlayer.prepare();
				mediaPlayer.start();
			}
		}
		catch (Exception e)
		{
			Log.v("BLAM_DEBUG", String.format("BlamMediaPlayer2: error loading %1$s: %2$s", path, e));
		}
		finally
		{
			if (afd != null)
			{
				// The descriptor is closed after setDataSource. A failure to close is ignored.
				try { afd.close(); } catch (IOException e) { }
			}
		}
		return mediaPlayer;
	}

	/**
	 * Gets GGEMediaPlayer instance.
	 *
	 * @return GGEMediaPlayer instance
	 */
	public static GGEMediaPlayer getInstance()
	{
		return instance;
	}

	public void play(int playerNumber, String path, boolean bLoops) {
		// While GameActivity is not visible, nothing plays. The request is queued with the
		// channel's current volume and replayed later by playMusicThatWasStartedInBackground.
		if (GameActivity.getInstance().isVisible()) {
            // Player numbers other than 0, 1 and 2 are ignored here and in every per-channel
            // method.
            switch (playerNumber) {
                case 0:
                    playFirstChannel(path, bLoops);
                    break;
                case 1:
                    playSecondChannel(path, bLoops);
                    break;
                case 2:
                    playThirdChannel(path, bLoops);
                    break;
            }
        } else {
            if ((path != null) && !path.equals("")) {
                TrackInfo track = new TrackInfo();
                track.playerNumber = playerNumber;
                track.path = path;
                track.bLoops = bLoops;

                switch (playerNumber) {
                    case 0:
                        track.volume = mFirstChannelVolume;
                        break;
                    case 1:
                        track.volume = mSecondChannelVolume;
                        break;
                    case 2:
                        track.volume = mThirdChannelVolume;
                        break;
                }

                // Because TrackInfo equality uses only the player number, a later request for a
                // channel replaces the one queued before it.
                if (!musicThatWasStartedInBackground.contains(track)) // Prevents that soundtracks with the same PlayerNumbers are played multiple times
                    musicThatWasStartedInBackground.add(track); // Saves the sound track as started on background, so they can be played again on foreground.
                else
                    musicThatWasStartedInBackground.set(musicThatWasStartedInBackground.indexOf(track), track);
            }
        }
	}

    /**
     * Plays first channel's audio.
     *
     * @param firstChPath First channel's path
     * @param bLoops Whether this track is looped or not.
     */
	public void playFirstChannel(String firstChPath, boolean bLoops) {
		// "res/sounds/x.wav" becomes "x.wav", while "res/music/x.wav" keeps its folder and becomes
		// "music/x.wav". Other paths are used unchanged. A null path throws here.
		int index = firstChPath.indexOf("res/sounds/");
		if (index != -1) {
		    firstChPath = firstChPath.substring(index + "res/sounds/".length(), firstChPath.length());
		}
		else {
		    index = firstChPath.indexOf("res/music/");
		    if (index != -1) {
		        firstChPath = firstChPath.substring(firstChPath.indexOf("res/") + "res/".length(), firstChPath.length());
		    }
		}

		mFirstChannelPath = firstChPath;
		mFirstChannelLooped = bLoops;

		// The old player on this channel is always released, so an empty path just stops the
		// channel.
		release(0);
		if (mFirstChannelPath != null && !mFirstChannelPath.equals("")) {
            mFirstPlayer = loadAndPlay(mFirstChannelPath, mFirstChannelLooped);
        }
	}

	/**
     * Plays second channel's audio.
     *
     * @param secondChPath Second channel's path
     * @param bLoops Whether this track is looped or not.
     */
	public void playSecondChannel(String secondChPath, boolean bLoops) {
		int index = secondChPath.indexOf("res/sounds/");
        if (index != -1) {
            secondChPath = secondChPath.substring(index + "res/sounds/".length(), secondChPath.length());
        }
        else {
            index = secondChPath.indexOf("res/music/");
            if (index != -1) {
                secondChPath = secondChPath.substring(secondChPath.indexOf("res/") + "res/".length(), secondChPath.length());
            }
        }

        mSecondChannelPath = secondChPath;
        mSecondChannelLooped = bLoops;

        release(1);
		if (mSecondChannelPath != null && !mSecondChannelPath.equals("")) {
            mSecondPlayer = loadAndPlay(mSecondChannelPath, mSecondChannelLooped);
        }
	}

	/**
     * Plays third channel's audio.
     *
     * @param thirdChPath Third channel's path
     * @param bLoops Whether this track is looped or not.
     */
	public void playThirdChannel(String thirdChPath, boolean bLoops) {
		int index = thirdChPath.indexOf("res/sounds/");
        if (index != -1) {
            thirdChPath = thirdChPath.substring(index + "res/sounds/".length(), thirdChPath.length());
        }
        else {
            index = thirdChPath.indexOf("res/music/");
            if (index != -1) {
                thirdChPath = thirdChPath.substring(thirdChPath.indexOf("res/") + "res/".length(), thirdChPath.length());
            }
        }

        mThirdChannelPath = thirdChPath;
        mThirdChannelLooped = bLoops;

        release(2);
		if (mThirdChannelPath != null && !mThirdChannelPath.equals("")) {
            mThirdPlayer = loadAndPlay(mThirdChannelPath, mThirdChannelLooped);
        }
	}

	/**
	 * Sets channel volume.
	 *
	 * @param playerNumber Player number [0, 1, 2].
	 * @param fLeftVolume Left channel volume, 0.0f <= fLeftVolume <= 1.0f.
	 * @param fRightVolume Right channel volume, 0.0f <= fRightVolume <= 1.0f.
	 */
	public void setVolume(int playerNumber, float fLeftVolume, float fRightVolume)
	{
		switch (playerNumber)
		{
		case 0:
			if (mFirstPlayer != null)
				mFirstPlayer.setVolume(fLeftVolume, fRightVolume);
			// Only the left value is remembered, and it is used for both sides when a queued track
			// is replayed.
			mFirstChannelVolume = fLeftVolume;
			break;
		case 1:
			if (mSecondPlayer != null)
				mSecondPlayer.setVolume(fLeftVolume, fRightVolume);
			mSecondChannelVolume = fLeftVolume;
			break;
		case 2:
			if (mThirdPlayer != null)
				mThirdPlayer.setVolume(fLeftVolume, fRightVolume);
			mThirdChannelVolume = fLeftVolume;
			break;
		}
	}

	/**
	 * Stops a channel's audio.
	 *
	 * @param playerNumber Player number [0, 1, 2].
	 */
	public void stop(int playerNumber)
	{
		try
		{
			switch (playerNumber)
			{
			case 0:
				if (mFirstPlayer != null && mFirstPlayer.isPlaying())
					mFirstPlayer.stop();
				break;
			case 1:
				if (mSecondPlayer != null && mSecondPlayer.isPlaying())
					mSecondPlayer.stop();
				break;
			case 2:
				if (mThirdPlayer != null && mThirdPlayer.isPlaying())
					mThirdPlayer.stop();
				break;
			}
		}
		catch (IllegalStateException e)
		{
			Log.d(TAG, "stop(" + playerNumber + ") " + e.getMessage());
		}
	}

	/**
	 * Resumes a channel's audio.
	 *
	 * @param playerNumber Player number [0, 1, 2].
	 */
	public void resume(int playerNumber)
	{
		try
		{
			switch (playerNumber)
			{
			case 0:
				// start is called only after a pause made through this class. The flag is cleared
				// either way.
				if (mFirstPlayer != null && mFirstChannelPaused)
					mFirstPlayer.start();
				mFirstChannelPaused = false;
				break;
			case 1:
				if (mSecondPlayer != null && mSecondChannelPaused)
					mSecondPlayer.start();
				mSecondChannelPaused = false;
				break;
			case 2:
				if (mThirdPlayer != null && mThirdChannelPaused)
					mThirdPlayer.start();
				mThirdChannelPaused = false;
				break;
			}
		}
		catch (IllegalStateException e)
		{
			Log.d(TAG, "resume(" + playerNumber + ") " + e.getMessage());
		}
	}

	/**
	 * Puts a channel's audio on pause.
	 *
	 * @param playerNumber Player number [0, 1, 2].
	 */
	public void pause(int playerNumber)
	{
		try
		{
			switch (playerNumber)
			{
			case 0:
				// The paused flag is set only when something was playing, so a later resume does
				// not start a finished track again.
				if (mFirstPlayer != null && mFirstPlayer.isPlaying()) {
					mFirstPlayer.pause();
					mFirstChannelPaused = true;
				}
				break;
			case 1:
				if (mSecondPlayer != null && mSecondPlayer.isPlaying()) {
					mSecondPlayer.pause();
					mSecondChannelPaused = true;
				}
				break;
			case 2:
				if (mThirdPlayer != null && mThirdPlayer.isPlaying()) {
					mThirdPlayer.pause();
					mThirdChannelPaused = true;
				}
				break;
			}
		}
		catch (IllegalStateException e)
		{
			Log.d(TAG, "pause(" + playerNumber + ") " + e.getMessage());
		}
	}

	/**
	 * Releases player's resources.
	 *
	 * @param playerNumber Player number [0, 1, 2].
	 */
	public void release(int playerNumber)
	{
		try
		{
			switch (playerNumber)
			{
			case 0:
				if (mFirstPlayer != null)
					mFirstPlayer.release();
				mFirstPlayer = null;
				break;
			case 1:
				if (mSecondPlayer != null)
					mSecondPlayer.release();
				mSecondPlayer = null;
				break;
			case 2:
				if (mThirdPlayer != null)
					mThirdPlayer.release();
				mThirdPlayer = null;
				break;
			}
		}
		catch (IllegalStateException e)
		{
			Log.d(TAG, "release(" + playerNumber + ") " + e.getMessage());
		}
	}

	/**
     * Plays all soundtracks that were started while the app was in the background.
     */
    public void playMusicThatWasStartedInBackground() {
        if (!musicThatWasStartedInBackground.isEmpty()) {
            Iterator<TrackInfo> iterator = musicThatWasStartedInBackground.iterator();
            while (iterator.hasNext()) {
                TrackInfo track = iterator.next();
                play(track.playerNumber, track.path, track.bLoops);
                setVolume(track.playerNumber, track.volume, track.volume);
                // Each track is removed after replay. If the app is still invisible, play queues
                // it again in the same list while it is being iterated.
                iterator.remove();
            }
        }
    }
}
