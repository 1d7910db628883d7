/*
 * Plays one video in its own activity, launched with intent extras, and then hands control back to
 * the game activity. onCreate reads the file name, position, size, volume, skip label and subtitle
 * list from the extras, builds a nested layout holding the video view, an optional skip label and
 * an optional subtitle box, and starts loading through playVideo. Playback begins in onPrepared,
 * and completion, a playback error, a tap on the skip label or leaving the foreground all end in
 * finish, which reports the end to the game activity. Subtitles are shown and cleared by runnables
 * posted on the subtitle box, timed from each entry's start and end.
 */
package com.pelvotia.gamelib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayer extends Activity implements OnCompletionListener, OnErrorListener, OnPreparedListener, OnClickListener
{
	private static final String TAG = "VideoPlayer";
	private BlamVideoView mVideoView;
	private String mFileName;
	private TextView mSkip;
	private String mSkipText;
	private TextView mSubtitleBox;
	private ArrayList<VideoSubtitle> mSubtitles = null;
	private int mX = 0;
	private int mY = 0;
	private int mW = 0;
	private int mH = 0;
	private int mVolume = 100;

	private List<ShowSubtitleTask> mShowSubtitleTasks;
	private List<HideSubtitleTask> mHideSubtitleTasks;
	/**
	 * Static, so it is shared by every instance of this activity; each onCreate that gets past the
	 * relaunch check overwrites it with the newest intent's extras.
	 */
	private static Bundle mExtras;

	/**
	 * True below Honeycomb; it matters only together with a 600-pixel display height, which forces
	 * a 28sp text size ahead of the screen_type choice.
	 */
	private boolean isGingerBreadOrLower = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// relaunch the app instead if the game isn't running or this activity was launched from history
		int flags = getIntent().getFlags();
		if ( ( GameActivity.getInstance() == null
				|| ( flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY ) != 0 ) )
		{
			// The launcher intent brings the app's main activity to the front, and finish closes
			// this player; finish reports a video end only when a game instance exists.
			Context context = getBaseContext();
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(launchIntent);
			finish();
			return;
		}

		// Without extras mFileName stays null, so the check below finishes at once. Bundle.getInt
		// reads a missing key as 0, so an extra without "volume" replaces the default 100 with 0.
		mExtras = getIntent().getExtras();
		if (mExtras != null) {

			mFileName = mExtras.getString("videoName");
			mX = mExtras.getInt("x");
			mY = mExtras.getInt("y");
			mW = mExtras.getInt("w");
			mH = mExtras.getInt("h");
			mVolume = mExtras.getInt("volume");
			mSkipText = mExtras.getString("skipText");
			mSubtitles = mExtras.getParcelableArrayList("subtitles");
		}

		if(mFileName == null || mFileName.equals("")) {
			finish();
		} else {
			RelativeLayout mainLayout = new RelativeLayout(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			params.topMargin = mY;
			params.leftMargin = mX;
			params.height = mH;
			params.width = mW;
			mainLayout.setLayoutParams(params);

			RelativeLayout mainVideoLayout = new RelativeLayout(this);
			RelativeLayout.LayoutParams mainVideoLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			mainVideoLayoutParams.topMargin = mY;
			mainVideoLayoutParams.leftMargin = mX;
			mainVideoLayoutParams.height = mH;
			mainVideoLayoutParams.width = mW;

			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


			mVideoView = new BlamVideoView(this);
			mVideoView.setOnCompletionListener(this);
			mVideoView.setOnErrorListener(this);
			mVideoView.setFocusable(true);
			mVideoView.setFocusableInTouchMode(true);
			mVideoView.setOnPreparedListener(this);

			RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			videoParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

			mainVideoLayout.addView(mVideoView , videoParams);


			// A screen_type value that matches none of the branches below leaves the platform's
			// default text size.
			String screen_type =  this.getResources().getString(R.string.screen_type);

			if (mSkipText!= null && !mSkipText.equals("")) {
				mSkip = new TextView(this);
				mSkip.setText(mSkipText);
				mSkip.setOnClickListener(this);
				if(isGingerBreadOrLower && displayMetrics.heightPixels==600)
				{
					mSkip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
				}
				else if(screen_type.equals("phone"))
				{
					mSkip.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
				}
				else if(screen_type.equals("7-inch-tablet"))
				{
					mSkip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
				}
				else if( screen_type.equals("10-inch-tablet") )
				{
					mSkip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
				}
				RelativeLayout.LayoutParams skipParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				// Pins the skip label to the top-right corner; these margins are raw pixels.
				skipParams.topMargin = 10;
				skipParams.rightMargin = 20;
				skipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				skipParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				mSkip.setLayoutParams(skipParams);
				mainVideoLayout.addView(mSkip);
			}


			if (mSubtitles!=null && !mSubtitles.isEmpty()) {
				mShowSubtitleTasks = new ArrayList<ShowSubtitleTask>();
				mHideSubtitleTasks = new ArrayList<HideSubtitleTask>();
				mSubtitleBox = new TextView(this);
				mSubtitleBox.setMinLines(2);
				mSubtitleBox.setMaxLines(3);
				mSubtitleBox.setGravity(Gravity.CENTER);
				if (isGingerBreadOrLower && displayMetrics.heightPixels==600)
				{
					mSubtitleBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
				}
				else if(screen_type.equals("phone"))
				{
					mSubtitleBox.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
				}
				else if(screen_type.equals("7-inch-tablet"))
				{
					mSubtitleBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
				}
				else if(screen_type.equals("10-inch-tablet"))
				{
					mSubtitleBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
				}
				// Each delay is counted from onCreate, not from the start of playback in
				// onPrepared. Times are multiplied by 1000 into milliseconds and truncated, e.g.
				// start 1.5 and end 4.0 post the show after 1500 ms and the hide after 4000 ms. A
				// hide that runs after the next entry's show clears that later text.
				for(int i = 0; i < mSubtitles.size(); i++){
					mShowSubtitleTasks.add(new ShowSubtitleTask(i));
					mHideSubtitleTasks.add(new HideSubtitleTask());
					mSubtitleBox.postDelayed(mShowSubtitleTasks.get(i), (int)(mSubtitles.get(i).mStartTime*1000));
					mSubtitleBox.postDelayed(mHideSubtitleTasks.get(i), (int)(mSubtitles.get(i).mEndTime*1000));
				}
				RelativeLayout.LayoutParams subtitleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				subtitleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				subtitleParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				subtitleParams.bottomMargin = 20;
				mainVideoLayout.addView(mSubtitleBox, subtitleParams);
			}
			mainLayout.addView(mainVideoLayout, mainVideoLayoutParams);

			setContentView(mainLayout);
			playVideo();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (mVideoView != null)
		{
			mVideoView.stopPlayback();
			mVideoView = null;
		}

		// The background check must run before isApplicationInBackground reads its result; only
		// when the whole app is in the background are user data saved and the game paused.
		if (GameActivity.getInstance() != null) {
			GameActivity.checkIsApplicationInBackground();
			if (GameActivity.isApplicationInBackground()) {
				GameActivity.getInstance().saveUserData();
				GameActivity.getInstance().pauseBfg();
			}
		}

		// Always close the player once it leaves the foreground
		if (!isFinishing())
			finish();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

		if (mVideoView != null) 
		{
			mVideoView.stopPlayback();
			mVideoView = null;
		}
	}

	@SuppressLint("ParserError")
	private void playVideo() 
	{ 
		try 
		{
			// Reduces a path to its bare name, e.g. "videos/intro.mp4" becomes "intro.mp4" and
			// then "intro", which serves as either the raw resource name or the provider file
			// name.
			int lastSlashIndex = mFileName.lastIndexOf( "/" );

			if ( lastSlashIndex != -1 )
			{
				mFileName = mFileName.substring( lastSlashIndex + 1, mFileName.length() );
			}

			int pointIndex = mFileName.lastIndexOf( "." );

			if ( pointIndex != -1 )
			{
				mFileName = mFileName.substring( 0, pointIndex );
			}

            Log.d(TAG, "Try to play video: " + mFileName);
			
			Uri video;
			if ( GameActivity.USE_EXTENSION_FILES )
			{
				if ( !mFileName.endsWith( GameActivity.SUPPORTED_VIDEO_FORMAT ) )
				{
					mFileName += GameActivity.SUPPORTED_VIDEO_FORMAT;
				}

				String AUTHORITY = GameActivity.getGameTitle() + ".provider.VideoProvider";
				Uri uri = Uri.parse( "content://" + AUTHORITY );
				video = Uri.parse( uri + "/" + mFileName );
			}
			else
			{
				// getIdentifier returns 0 when no raw resource has this name, so the URI then ends
				// in /raw/0.
				int resID = getResources().getIdentifier(mFileName, "raw", getPackageName());
				video = Uri.parse( "android.resource://" + getPackageName() + "/raw/" + resID );
			}

			mVideoView.setVideoURI( video );
			mVideoView.requestFocus();
		} 
		catch ( Exception e ) 
		{
			// The error is only logged and playback stopped; nothing here finishes the activity.
			Log.e( TAG, "error: " + e.getMessage(), e );

			if ( mVideoView != null ) 
			{
				mVideoView.stopPlayback();
			}
		}
	}

	@Override
	public void finish()
	{
		super.finish();

		// Prevent Fade out animation of Video Activity
		overridePendingTransition( 0, 0 );

		// Both calls are skipped when no game instance exists, e.g. after the relaunch path in
		// onCreate.
		if ( GameActivity.getInstance() != null )
		{
			sendCallback();

			GameActivity.getInstance().setVideoPlaying( false );
		}
	}

	@Override
	public void onPrepared( MediaPlayer mp ) 
	{
		// Scales the 0–100 volume to the 0.0–1.0 range for each channel, e.g. 75 becomes 0.75.
		mp.setVolume( (float)mVolume / 100, (float)mVolume / 100 );
		mVideoView.start();
	}

	@Override
	public void onClick(View v) {
		finish();
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		finish();
		// Returning true marks the error as handled, so no error dialog follows and onCompletion
		// does not call finish again.
		return true;
	}

	protected void sendCallback() 
	{
		GameActivity.getInstance().onVideoEnd();
	}

	public void ShowSubtitle(int id){
		// The size check drops out-of-range indices and also guards runs when no subtitles were
		// given.
		if (mSubtitleBox != null && mSubtitles != null && mSubtitles.size() > id) {
			mSubtitleBox.setText(mSubtitles.get(id).mText);
		}
	}

	public void HideSubtitle(){
		if (mSubtitleBox != null) {
			// Clearing to empty text keeps the box in the layout, since its minimum of two lines
			// still reserves space.
			mSubtitleBox.setText("");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Prevent going back
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// Consuming the back key leaves skip, completion, error or leaving the foreground as
			// the only ways out.
			return true;
		}

		return super.onKeyDown( keyCode, event );
	}

	private class ShowSubtitleTask implements Runnable {

		/**
		 * Fixed when the task is created, it selects which entry of mSubtitles the delayed run
		 * shows.
		 */
		private int mSubtitleIndex = 0;

		public ShowSubtitleTask(int subtitleIndex) {
			mSubtitleIndex = subtitleIndex;
		}

		@Override
		public void run()
		{
			ShowSubtitle(mSubtitleIndex);
		}
	}

	private class HideSubtitleTask implements Runnable{
		@Override
		public void run()
		{
			HideSubtitle();
		}
	}
}
