package com.pelvotia.gamelib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen video activity that plays one clip with optional skip text and timed subtitles. It
 * hands the playback position back to GameActivity through a shared Bundle, so playback can resume
 * after the app goes to the background.
 */
public class FullScreenVideoPlayer extends Activity
		implements
			MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener,
			MediaPlayer.OnPreparedListener,
            MediaPlayer.OnSeekCompleteListener,
			View.OnClickListener {
	/**
	 * Defined for debug reason.
	 */
    private static final String TAG = "FullScreenVideoPlayer";

	/**
	 * The activity's instance.
	 */
	private static FullScreenVideoPlayer mInstance = null;

	/**
	 * The video view for playing full-screen(based) video.
	 */
	private BlamVideoView mVideoView = null;

	/**
	 * Filename of the video that will be played full-screen. Directory path and file extension
	 * are removed before playing.
	 */
	private String mFileName = null;

	/**
	 * The Text that need to be shown for skipping the movie
	 */
	private String mSkipText = null;

	/**
	 * Layout for the Skipping text
	 */
	private TextView mSkip = null;

	/**
     * Volume of the video track.
     */
    private static int mVolume = 100;

	/**
	 * Used to schedule the showing and hiding of subtitles.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * List of subtitles.
	 */
	private ArrayList<VideoSubtitle> mSubtitles = null;

	/**
	 * List of tasks for showing subtitle.
	 */
	private List<ShowSubtitleTask> mShowSubtitleTasks;

	/**
	 * List of tasks for hiding subtitle.
	 */
	private List<HideSubtitleTask> mHideSubtitleTasks;

	/**
	 * Text view with subtitles of the video.
	 */
	private TextView mSubtitleBox;

    /**
     * Position to Stop the MediaPlayer.
     */
    private static int mStopPosition = 0;

    /**
     * Tells whether the video has been paused, so it is resumed instead of started again.
     */
    private boolean mOnPauseCalled = false;
    /**
     * Checks if the Video is currently playing or not.
     */
    private boolean mIsPlaying = false;

    /**
     * Set once sendCallback has run. After that, pauseVideo no longer records a position and
     * onPause no longer stores a bundle, so a finished video is never saved for resuming.
     */
    private boolean mIsCallbackCalled = false;

    /**
     * Saves the Bundle
     */
    private static Bundle mExtras;

    /**
     * Saves if the current Phone is running Gingerbread or lower.
     */
    private boolean isGingerBreadOrLower = false;

    /**
     * Receiver that informs the App when the user unlocks the device.
     */
    private ScreenStateReceiver mScreenStateReceiver;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

        isGingerBreadOrLower = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

		// Without a GameActivity there is no place to send the end callback, so the launcher
		// activity is restarted and this one closes.
		if (GameActivity.getInstance() == null) {
            Log.e(TAG, "Extras is null. Finishing");
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            mInstance = this;

            // Intent extras win. The bundle stored by onPause is the fallback when the activity is
            // recreated without extras.
            mExtras = getIntent().getExtras();
            if (mExtras == null)
                mExtras = GameActivity.getInstance().getVideoBundle();

            if (mExtras != null) {
                mFileName = mExtras.getString("videoName");

                mSkipText = mExtras.getString("skipText");

                mVolume = mExtras.getInt("volume");

                mSubtitles = mExtras.getParcelableArrayList("subtitles");

                mStopPosition = 0;
                // The resume position comes only from the stored bundle, never from intent extras.
                // A fresh launch whose bundle has no "stopPosition" starts at 0.
                if (GameActivity.getInstance() != null && GameActivity.getInstance().getVideoBundle() != null)
                    mStopPosition = GameActivity.getInstance().getVideoBundle().getInt("stopPosition", 0);
            }

            // A missing or empty name ends the activity at once. No layout is set, so mVideoView
            // stays null and resumeVideo does nothing.
            if (mFileName == null || mFileName.equals("")) {
                finish();
            } else {
                setContentView(R.layout.full_screen_video_layout);

                DisplayMetrics metrics = new DisplayMetrics();
                getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                if (mSkipText != null && !mSkipText.equals("")) {
                    mSkip = (TextView) findViewById(R.id.skipText);
                    mSkip.setText(mSkipText);
                    mSkip.setOnClickListener(this);

                    // A text size of 28sp is applied only on pre-Honeycomb devices whose default
                    // display reports exactly 600 pixels of height.
                    if (isGingerBreadOrLower && metrics.heightPixels == 600)
                        mSkip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                }

                mVideoView = (BlamVideoView) findViewById(R.id.videoView);
                mVideoView.setIsFullVideo(true);
                mVideoView.setOnCompletionListener(this);
                mVideoView.setOnErrorListener(this);
                mVideoView.setFocusable(true);
                mVideoView.setFocusableInTouchMode(true);
                mVideoView.setOnPreparedListener(this);

                if (mSubtitles != null && !mSubtitles.isEmpty()) {
                    // initialize list of tasks for showing/hiding subtitles
                    mShowSubtitleTasks = new ArrayList<>();
                    mHideSubtitleTasks = new ArrayList<>();

                    // initialize text view for subtitles
                    mSubtitleBox = (TextView) findViewById(R.id.subtitlesText);
                    if (isGingerBreadOrLower && metrics.heightPixels == 600)
                        mSubtitleBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);

                    // Show and hide tasks are built one per subtitle with matching indexes, so
                    // pauseVideo can cancel them in pairs by index.
                    for (int i = 0; i < mSubtitles.size(); i++) {
                        mShowSubtitleTasks.add(new ShowSubtitleTask(i));
                        mHideSubtitleTasks.add(new HideSubtitleTask());
                    }
                }
            }
        }
	}

	@Override
	protected void onResume() {
		super.onResume();

        registerScreenBroadcastReceiver(); // register ScreenBroadCastReceiver so the App can inform if the phone is locked or not.

        resumeVideo();
	}

	@Override
	protected void onPause() {
		super.onPause();

        unRegisterScreenBroadcastReceiver();

        // If the focus loss already paused the video, mOnPauseCalled is set and the
        // save-and-background work below is skipped.
        if (!mOnPauseCalled) {
            pauseVideo();

            if (GameActivity.getInstance() != null) {
                if (mExtras != null && !mIsCallbackCalled) {
                    // Storing the position in GameActivity's bundle lets onCreate pick it up if
                    // the activity is rebuilt later.
                    mExtras.putInt("stopPosition", mStopPosition);
                    GameActivity.getInstance().setVideoBundle(mExtras);
                }
                GameActivity.checkIsApplicationInBackground();
                if (GameActivity.isApplicationInBackground()) {
                    GameActivity.getInstance().saveLastViewedActivity(getClass());
                    GameActivity.getInstance().saveUserData();
                    GameActivity.getInstance().pauseBfg();
                }
            }
        }
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus changes also pause and resume the video. Together with the flags in pauseVideo and
        // resumeVideo, this prevents a second start or pause when onPause and focus loss both
        // happen.
        if (hasFocus)
            resumeVideo();
        else
            pauseVideo();
    }

	@Override
    protected void onDestroy() {
    	super.onDestroy();

        // stop and release video playback
    	if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView = null;
        }
    }

    /**
     * Registers the Broadcastreceiver for checking if the Device is locked or not.
     */
    private void registerScreenBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);

        mScreenStateReceiver = new ScreenStateReceiver();
        registerReceiver(mScreenStateReceiver, intentFilter);
    }

    /**
     * Unregisters the Broadcastreceiver for checking if the Device is locked or not.
     */
    private void unRegisterScreenBroadcastReceiver() {
        // Unregistering is guarded, because onPause can run without a matching registration. The
        // exception for a receiver that is not registered is swallowed.
        if (mScreenStateReceiver != null) {
            try {
                unregisterReceiver(mScreenStateReceiver);
            } catch (IllegalArgumentException e) {}
        }
    }

	/**
     * Gets FullScreenVideoPlayer activity.
     *
     * @return FullScreenVideoPlayer instance
     */
    public static FullScreenVideoPlayer getInstance() {
        return mInstance;
    }

	/**
     * Plays the video on full-screen.
     */
    @SuppressLint("ParserError") private void playVideo() {
        try {
        	// remove path from video filename
    		int lastSlashIndex = mFileName.lastIndexOf("/");
            if (lastSlashIndex != -1) {
            	mFileName = mFileName.substring(lastSlashIndex + 1, mFileName.length());
            }

            // remove video file extension because we will get it from resources R
            int lastDotIndex = mFileName.lastIndexOf(".");
            if (lastDotIndex != -1) {
                mFileName = mFileName.substring(0, lastDotIndex);
            }

    		Log.d(TAG, "Try to play video: " + mFileName);

            Uri video = null;
            // Expansion-file builds read the video through a content provider whose authority
            // comes from the game title. The file name keeps the format suffix.
            if (GameActivity.USE_EXTENSION_FILES) {
                if (!mFileName.endsWith(GameActivity.SUPPORTED_VIDEO_FORMAT))
                    mFileName = mFileName + GameActivity.SUPPORTED_VIDEO_FORMAT;

                String AUTHORITY = GameActivity.getGameTitle() + ".provider.VideoProvider";
                Uri uri = Uri.parse("content://" + AUTHORITY);
                video = Uri.parse(uri + "/" + mFileName);
            } else {
                // get video resource from R.Resources
                if (mFileName.endsWith(GameActivity.SUPPORTED_VIDEO_FORMAT)) {
                    int dotIndex = mFileName.lastIndexOf(".");
                    mFileName = mFileName.substring(0, dotIndex);
                }
                // Resource builds look the clip up by name in res/raw. An unknown name gives id 0,
                // and that id is still turned into a URI.
                int resID = getResources().getIdentifier(mFileName, "raw", getPackageName());
                video = Uri.parse("android.resource://" + getPackageName() + "/raw/" + resID);
            }

            // Pass video to the video view
            mVideoView.setVideoURI(video);
            mVideoView.requestFocus();

            // The volume saved with the stored bundle overrides the one from the extras, with 100
            // as the default. It takes effect in onPrepared.
            if (GameActivity.getInstance() != null && GameActivity.getInstance().getVideoBundle() != null)
                 mVolume = GameActivity.getInstance().getVideoBundle().getInt("volume", 100);
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
            if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
        }
    }

	private void pauseVideo() {
        // Only a video that was started counts as paused; one that never started is played
        // from the start by resumeVideo.
        mOnPauseCalled = mOnPauseCalled || mIsPlaying;
        mIsPlaying = false;
        // The position is recorded only while the video is really playing and before the end
        // callback. This keeps onPause from overwriting a good position with one taken after
        // playback ended.
        if (mVideoView != null && mVideoView.isPlaying() && !mIsCallbackCalled) {
            mStopPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();

            // Pending subtitle tasks are cancelled. startShowSubTitles posts them again from the
            // new position when playback restarts.
            if (mSubtitles != null && !mSubtitles.isEmpty()) {
				for (int i = 0; i < mShowSubtitleTasks.size(); i++) {
					mHandler.removeCallbacks(mShowSubtitleTasks.get(i));
					mHandler.removeCallbacks(mHideSubtitleTasks.get(i));
				}
			}

            if (mSubtitleBox != null)
                mSubtitleBox.setText("");
        }
	}

    public void resumeVideo() {
        // The first call loads the video through playVideo. After a pause the view is resumed
        // instead. mIsPlaying stops repeated calls from onResume and focus changes from acting
        // twice.
        if (!GameActivity.getInstance().isScreenLocked() && (mVideoView != null) && !mIsPlaying) {
            mIsPlaying = true;
            if (mOnPauseCalled) {
                mOnPauseCalled = false;
                mVideoView.resume();
            } else
                playVideo();
        }
    }

	/**
	 * Prepares subtitle to the showing.
	 */
	private void startShowSubTitles() {
	    int curPos = mVideoView.getCurrentPosition();

		if (mSubtitles != null && !mSubtitles.isEmpty()) {
			for (int i = 0; i < mSubtitles.size(); i++) {
				// Subtitle times are in seconds and positions are in milliseconds. At curPos 5000
				// ms, a subtitle from 4 s to 7 s shows at once (delay -1000) and hides after 2000
				// ms. One that ended at 3 s is skipped.
				if (mSubtitles.get(i).mEndTime * 1000.0f >= curPos) { // proceed just those subtitles, which are handled for the current curPos or after it
					mHandler.postDelayed(mShowSubtitleTasks.get(i), (int)(mSubtitles.get(i).mStartTime * 1000) - curPos);
					mHandler.postDelayed(mHideSubtitleTasks.get(i), (int)(mSubtitles.get(i).mEndTime * 1000) - curPos);
				}
			}
		}
	}

	@Override
	public void finish() {
        // The end callback and GameActivity's state reset run on every way out: skip, completion,
        // error or no file.
        if (GameActivity.getInstance() != null) {
            sendCallback();

            GameActivity.getInstance().saveLastViewedActivity(null);
            GameActivity.getInstance().setVideoPlaying(false);
            GameActivity.getInstance().moveToFront();
        }
        super.finish();
        overridePendingTransition(0, 0); // Disables transition animations for the Activity
	}

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The 0 to 100 volume maps to the player's 0.0 to 1.0 range, so 50 gives 0.5 on both
        // channels.
        mp.setVolume(mVolume / 100.0f, mVolume / 100.0f);
        if (mStopPosition == 0) {
            mp.start();
            startShowSubTitles();
        } else {
            // A saved position means playback must wait for the seek to finish. Starting only in
            // onSeekComplete keeps the subtitle offsets in line with the real position.
            mp.setOnSeekCompleteListener(this);
            mp.seekTo(mStopPosition);
        }
    }

	@Override
	public void onClick(View v) {
		finish();
	}

	// implements OnCompletionListener
	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	// implements OnErrorListener
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		finish();
		// Returning true marks the error as handled, so no error dialog follows and
		// OnCompletionListener does not run finish a second time.
		return true;
	}

	protected void sendCallback() {
        mIsCallbackCalled = true;
		GameActivity.getInstance().onVideoEnd();
        // The position and stored bundle are cleared, so the next video starts from 0 and does not
        // reuse these extras.
        if (GameActivity.getInstance() != null) {
            mStopPosition = 0;
            GameActivity.getInstance().setVideoBundle(null);
        }
	}

    public void ShowSubtitle(int subtitleIndex) {
        if (mSubtitleBox != null && mSubtitles != null && mSubtitles.size() > subtitleIndex) {
            mSubtitleBox.setText(mSubtitles.get(subtitleIndex).mText);
        }
    }

    public void HideSubtitle() {
        if (mSubtitleBox != null) {
            mSubtitleBox.setText("");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the video can only be left by skipping, finishing or an error.
        return (keyCode == KeyEvent.KEYCODE_BACK) || super.onKeyDown(keyCode, event);
    }

    /**
     * Starts the playback and the subtitles once the seek to the saved stop position is done.
     * Only used when the video is resumed at a position other than 0.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // The listener is removed after the first seek, so later seeks do not restart playback or
        // repost the subtitles.
        if (mStopPosition > 0) {
            mStopPosition = 0;
            mp.setOnSeekCompleteListener(null);
            if (!mp.isPlaying()) {
                mp.start();
                startShowSubTitles();
            }
        }
    }

	private class ShowSubtitleTask implements Runnable {
		private int mSubtitleIndex = 0;

		public ShowSubtitleTask(int subtitleIndex) {
			mSubtitleIndex = subtitleIndex;
		}

		@Override
		public void run() {
			ShowSubtitle(mSubtitleIndex);
		}
	}

	private class HideSubtitleTask implements Runnable {
		@Override
		public void run() {
			HideSubtitle();
		}
	}
}
