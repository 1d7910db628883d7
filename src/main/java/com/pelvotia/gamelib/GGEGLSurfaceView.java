/*
 * Runs a game's native loop on a dedicated render thread behind an Android SurfaceView, and
 * bridges that loop to platform services. The view's surface, focus, pause/resume, key and touch
 * callbacks are forwarded to GLThread, which records them as flags guarded by its own monitor.
 * processEvents blocks on that monitor until the thread may draw, then uses EglHelper to rebuild
 * the EGL context and surface and reports creation and size to GGEGameLib. GLThread.run holds a
 * static one-permit semaphore and hands control to GGEGameLib.run, which calls back into the
 * thread's android*, bfg* and flipGlBuffers methods. Many of those callbacks post work to the
 * supplied Handler, and the dialog ones block their caller until a button is pressed.
 */
package com.pelvotia.gamelib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class GGEGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "GGEGLSurfaceView";
	/**
	 * Computed once when the class loads; guardedRun passes it to the game lib, and bfgTaF uses it
	 * to pick the device label and store link.
	 */
	private static final boolean isAmazon = GameActivity.isAmazon();

    /**
     * Set only by the Activity constructor and stays null with the AttributeSet constructor; used
     * to start activities, and androidAppHalt casts it to GameActivity.
     */
    private Activity  mDynamicParent = null;

	/**
	 * Pending rectangle from androidVideoSetRect; the next androidVideoPlay consumes and clears
	 * it, and its presence selects the windowed player instead of the full-screen one.
	 */
	private JSexyRect mVideoRect;
    /**
     * Sent as the "volume" extra with every video; unlike the rectangle and subtitles it persists
     * between plays.
     */
    private int mVideoVolume = 100;

	/**
	 * Subtitles collected by androidVideoAddSubtitle until the next androidVideoPlay hands them
	 * over and resets this to null.
	 */
	private ArrayList<VideoSubtitle> mVideoSubtitles;
	private GestureDetector mGestureDetector;

	/**
	 * Static, so it is shared by every instance; while true the back key is swallowed without
	 * telling the game lib. Both androidBlockBackButton and androidKeepScreenOn write it.
	 */
	private static boolean mBlockBackButton = false;

	// Display size
	private int displayWidth;
	/**
	 * Copied from GameActivity only by the Activity constructor; the other constructor leaves both
	 * at zero, and GLThread takes them as its initial size.
	 */
	private int displayHeight;

	public GGEGLSurfaceView(Activity context, AssetManager assetManager, Handler handler){
		super(context);
		mDynamicParent = context;
		mGestureDetector = new GestureDetector(new GestureListener());
		displayWidth = GameActivity.mDisplayWidth;
		displayHeight = GameActivity.mDisplayHeight;
		
		// Kindle Fire workaround:
		if(Build.MODEL.equalsIgnoreCase("Kindle Fire"))
		    displayHeight = displayHeight - 20;
		    
		// Must run after the size fields are set, because the GLThread constructor copies
		// displayWidth and displayHeight when init creates it.
		init(assetManager, handler);
	}

	public GGEGLSurfaceView(Context context, AttributeSet attrs, AssetManager assetManager, Handler handler) {
		super(context,attrs);
		mGestureDetector = new GestureDetector(new GestureListener());
		init(assetManager, handler);
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
	 * caller owns closing both.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	  }

	/**
	 * Public Pictures directory with a trailing slash, so a bare file name can be appended; only
	 * callable on API 8 and above.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
    public String getExternalStoragePathAPI8() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/";
	}

	/**
	 * Builds the same Pictures path by hand for devices below API 8, where the public-directory
	 * call is unavailable.
	 */
	public String getExternalStoragePathLowerAPI8() {
		return Environment.getExternalStorageDirectory() + "/Pictures/";
	}
	
	public SurfaceHolder getSurfaceHolder(){
		return mHolder;
	}

	/**
	 * Render thread: the UI-side callbacks set flags under this object's monitor and notify, while
	 * processEvents waits on the same monitor until drawing can continue.
	 */
	class GLThread extends Thread {

		GLThread(AssetManager assetManager, Handler handler) {
			mAssetManager = assetManager;
            mHandler = handler;
			mDone = false;
			mWidth = displayWidth;
			mHeight = displayHeight;
			setName("GLThread");
		}
		
		@Override
		public void run() {
			try {
				// The static semaphore has one permit, so only one GLThread in the process can be
				// inside guardedRun at a time; the finally block releases it even when the thread
				// is interrupted.
				sEglSemaphore.acquire();
				guardedRun();
			} catch (InterruptedException e) {
				// fall thru and exit normally
			} finally {
				sEglSemaphore.release();
			}
		}

		private void guardedRun() throws InterruptedException {
			mEglHelper = new EglHelper();
			int[] configSpec = {EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE};
			// start picks the display, config and context but leaves no surface; both tell flags
			// are set so the first processEvents creates the surface and reports creation and
			// size.
			mEglHelper.start(configSpec);
			mTellRendererSurfaceCreated = true;
			mTellRendererSurfaceChanged = true;
			
			// Keep processing events until the current width and height are greater than 0, or
			// until an exit is requested before the thread ever had a surface
			do {
				processEvents();
			} while((mCurWidth <= 0 || mCurHeight <= 0) && !mDone);

			// Gives this thread a Looper before the game lib runs on it, since a Handler cannot be
			// created on a thread without one.
			Looper.prepare();
			
			// From here on, onWindowFocusChanged also pauses and resumes the game instead of only
			// recording focus.
			mIsRun = true;
			
			if(isAmazon) {
			    GGEGameLib.setIsAmazon(this, true);
			}
			// Returns only when the game loop ends; the EGL teardown below runs after that.
			GGEGameLib.run(this);

			// Makes finish also destroy the context and terminate the display, unlike the
			// pause-time finish in processEvents, which drops only the surface.
			mEglHelper.requestCompleteFinish();
			mEglHelper.finish();
			
			Runtime.getRuntime().gc();
		}

		private boolean mIsRun;
		private boolean mDone;
		private boolean mPaused;
		private boolean mHasFocus;
		private boolean mHasSurface;
		private boolean mContextLost;
		private int mWidth;
		private int mHeight;
		private boolean mTellRendererSurfaceCreated;
		private boolean mTellRendererSurfaceChanged;
		private int mCurWidth;
		private int mCurHeight;
		private EglHelper mEglHelper;
		private AssetManager mAssetManager;
        private Handler mHandler;
		
		/**
		 * Public so other code can set it; bfgBeginPurchase returns whatever value it holds at
		 * that moment.
		 */
		public boolean beginPurchaseResult = false;
		
		/**
		 * The next processEvents sees mDone, calls shutdown and returns without waiting; the cast
		 * needs mDynamicParent to be a GameActivity.
		 */
		public void androidAppHalt() {
			mDone = true;
			((GameActivity)mDynamicParent).clearGameActivity();
		}

		public void androidBlockBackButton(boolean block) {
			mBlockBackButton = block;
		}

		public void androidKeepScreenOn(boolean isScreenOn){
            GameActivity.getInstance().keepScreenOn(isScreenOn);
            // Ties back-button blocking to the keep-screen-on request, so enabling one also
            // enables the other.
            mBlockBackButton = isScreenOn;
		}
		
		public GGEMediaPlayer androidCreateMediaPlayer() {
			return GGEMediaPlayer.getInstance();
		}

		public GGESound androidCreateSound(int nSampleRate, int nChannels, int nBitsPerSample, int nBufferSize, boolean bLoops) {
			return new GGESound(nSampleRate, nChannels, nBitsPerSample, nBufferSize, bLoops);
		}

		public String androidGetFilesDir(){
			return getContext().getFilesDir().getAbsolutePath();
		}

		/**
		 * Matches the default locale's language name as written in that language. For example, a
		 * German device reports "Deutsch", which matches case-insensitively and returns 3; any
		 * unlisted language returns 0.
		 */
		public int androidGetLocaleIndex() {
			String localeName = Locale.getDefault().getDisplayLanguage();
			int uiOption = 0;

			if (localeName.compareToIgnoreCase("english") == 0)
				uiOption = 0;
			else if (localeName.compareToIgnoreCase("русский") == 0)
				uiOption = 1;
			else if (localeName.compareToIgnoreCase("español") == 0)
				uiOption = 2;
			else if (localeName.compareToIgnoreCase("deutsch") == 0)
				uiOption = 3;
			else if (localeName.compareToIgnoreCase("français") == 0)
				uiOption = 4;
			else if (localeName.compareToIgnoreCase("日本語") == 0)
				uiOption = 5;
			else if (localeName.compareToIgnoreCase("italiano") == 0)
				uiOption = 6;

			return uiOption;
		}

		/**
		 * Index 0 returns the OS release, 1 the model, and 2 the display name of the current
		 * configuration locale; any other index returns an empty string.
		 */
		public String androidGetOSString(int nStringIdx) {
			switch (nStringIdx) {
			case 0: // Version number of OS
				return android.os.Build.VERSION.RELEASE;
			case 1: // The model of the OS
				return android.os.Build.MODEL;
			case 2: // Name of current language
				Resources activeResources = getContext().getResources();
				Configuration config = activeResources.getConfiguration();
				Locale lang = config.locale;
				return lang.getDisplayName();
			}
			return "";
		}
		
		public Integer androidGetScreenRotation(){
			WindowManager windowManager =  (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
			
            // getOrientation returns the display's rotation constant, boxed into an Integer for
            // the caller.
            return display.getOrientation();
		}

		public int androidGetWindowHeight() {
			return displayHeight;
		}

		public int androidGetWindowWidth() {
			return displayWidth;
		}

		public boolean androidIsFullBuild() {
			return GameActivity.IS_GAME_FULL;
		}

		public void androidLaunchURL(String in_szURL) {
			Uri uriUrl = Uri.parse(in_szURL);
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
			getContext().startActivity(launchBrowser);
		}
		
		/**
		 * Copies an asset from wallpapers/ into the public Pictures folder. Returns false for a
		 * null name, a missing asset or a copy error, and true once the copy finishes.
		 */
		public boolean androidSaveWallPaper(String fileName) {
			if (fileName == null) {
				Log.e(TAG, "Failed to save wallpaper: file name is empty");
				return false;
			}
			
			// Specifies the location of the image to load
			String loadpath = "wallpapers/" + fileName.toLowerCase();
			InputStream inStream = null;

			try {
				AssetFileDescriptor fileAssetDescriptor = null;
				// The main expansion file is read when expansion files are enabled and loaded;
				// otherwise the asset comes from the package's AssetManager.
				if (GameActivity.USE_EXTENSION_FILES && GameActivity.mMainExpansionFile != null)
					fileAssetDescriptor = GameActivity.mMainExpansionFile.getAssetFileDescriptor(loadpath);
				else
					fileAssetDescriptor = mAssetManager.openFd(loadpath);
				if (fileAssetDescriptor == null)
					return false;
				inStream = fileAssetDescriptor.createInputStream();
			} catch (IOException e) {
				Log.e(TAG, "Exception at androidSaveWallPaper: " + e.getMessage());
			}

			// Still null when openFd threw, because the catch above only logs and does not return.
			if(inStream == null) {
				return false;
			}
			
			String SAVE_PATH = null;
			// Determine the correct Android version and use the correct way to find Environment.DIRECTORY_PICTURES
			if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
				SAVE_PATH = getExternalStoragePathAPI8();
			} else {
				SAVE_PATH = getExternalStoragePathLowerAPI8();
			}
			File dir = new File(SAVE_PATH);
			boolean isCreated = true;
			if (!dir.exists()) {
				isCreated = dir.mkdirs();
				// A failed mkdirs is only logged; the FileOutputStream below then throws, and the
				// method returns false.
				if (!isCreated) {
					Log.e(TAG, "Failed to create folder at androidSaveWallPaper: " + SAVE_PATH);
				}
			}

			OutputStream out = null;    
			try{    
				// idx is the last "/" in loadpath, used to extract the file name.
				int idx = 0;
				// Keeps only the text after the last slash. For example, "Sky.JPG" becomes
				// "wallpapers/sky.jpg", idx is 10, and the saved file is "sky.jpg"; "a/b.png"
				// would be saved as "b.png".
				if((idx = loadpath.lastIndexOf("/")) > 0) {
					out = new FileOutputStream(SAVE_PATH + loadpath.substring(idx+1));
				} else {
					out = new FileOutputStream(SAVE_PATH + loadpath);        
				}
				
				copyFile(inStream, out);

				// Broadcasts a media-mounted intent for the storage root so the new image is
				// picked up by the media scanner.
				GameActivity.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +  Environment.getExternalStorageDirectory())));
			}    
			catch(IOException e) {   
				Log.e(TAG, "Exception at androidSaveWallPaper while copy file: " + e.getMessage());
				return false;
			}
			finally {
			    // Both streams are closed here on every path, including the false return from the
			    // catch.
			    if(inStream != null) {
			        try {
			        	inStream.close();
			        } catch(IOException ioe) {
			            // Nothing we can do, so catch it and discard
			        }
			    }
			    if(out != null) {
			        try {
			            out.flush ();
			            out.close ();
			        } catch(IOException ioe) {
			            // Nothing we can do, so catch it and discard
			        }
			    }
			}

			return true;
		}

		public void androidSendEmail(final String to, final String subj, final String message)
		{
			// Posted to the Handler so EmailSender is built on that handler's thread; the caller
			// returns before the mail UI appears.
			mHandler.post(new Runnable() {
				public void run() {
					EmailSender es = new EmailSender(mDynamicParent);
					es.send(to, subj, message);
				}
			});
		}

		public void androidSetMultiTouch(boolean v) {}

		public void androidSetVideoVolume(int volume) {
			mVideoVolume = volume;
		}

		/**
		 * Written by a click listener on the handler's thread and read by the caller after the
		 * semaphore is acquired; the release/acquire pair makes the write visible.
		 */
		String mAlertResult = "";
		/**
		 * Blocks the calling thread until a button is clicked, then returns "0" for the first
		 * button or "1" for the second. It must not be called on the handler's own thread, because
		 * the posted runnable could then never run and the acquire would never return.
		 */
		public String androidShowAlertBox(final String caption, final String body, final String button1Text, final String button2Text) {
			final Semaphore semBlock = new Semaphore(0, true);
			mAlertResult = "";

			mHandler.post(new Runnable() {
				public void run() {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(getContext());
					alertbox.setTitle(caption);
					alertbox.setMessage(body);

					// add a positive button to the alert box and assign a click listener
					alertbox.setPositiveButton(button1Text, new DialogInterface.OnClickListener() {
						// onClick() functions for button 1
						public void onClick(DialogInterface arg0, int arg1) {
							mAlertResult = "0";
							semBlock.release();
						}
					});
					
					// An empty second label gives a one-button box; a null label throws a
					// NullPointerException inside the posted runnable.
					if(!button2Text.equals("")) {
						alertbox.setNegativeButton(button2Text, new DialogInterface.OnClickListener() {
							// onClick() functions for button 2
							public void onClick(DialogInterface arg0, int arg1) {
								mAlertResult = "1";
								semBlock.release();
							}
						});
					}
					
					// show it
					alertbox.show();
				}
			});

			try {
				semBlock.acquire();
			} catch(InterruptedException e) {}

			return mAlertResult;
		}

		public void androidShowMessageBox(final String caption, final String body) {

			// Same blocking pattern as androidShowAlertBox, but the caller waits only for the
			// single Ok button and gets no result.
			final Semaphore semBlock = new Semaphore(0, true);

			mHandler.post(new Runnable() {
				public void run() {

					AlertDialog.Builder alertbox = new AlertDialog.Builder(getContext());
					alertbox.setTitle(caption);
					alertbox.setMessage(body);

					// add a neutral button to the alert box and assign a click listener
					alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						// click listener on the neutral button of the alert box
						public void onClick(DialogInterface arg0, int arg1) {
							semBlock.release();
						}
					});

					// show it
					alertbox.show();
				}
			});

			try {
				semBlock.acquire();
			} catch(InterruptedException e) {}
		}
		
		public void androidShowWallPaper(String fileName)
		{
			if (fileName == null) {
				Log.e(TAG, "Failed to show wallpaper: file name is empty");
				return;
			}

			// Set before the viewer starts so that onPause and focus loss skip pausing the game
			// while the viewer covers it.
			GameActivity.getInstance().setImageViewerShow(true);

			String imageName = "wallpapers/" + fileName.toLowerCase();

			Intent imageView = new Intent(mDynamicParent, ImageViewer.class);
			Bundle extras = new Bundle();

			extras.putString("imageName", imageName);
			imageView.putExtras(extras);

			mDynamicParent.startActivity(imageView);
		}

		public void androidVibrate() {
			Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 300 milliseconds.
			v.vibrate(300);
		}
		
		public void androidVideoAddSubtitle(String subText, float subStartTime, float subEndTime)
		{
			if (mVideoSubtitles == null) {
				mVideoSubtitles = new ArrayList<VideoSubtitle>();
			}
			mVideoSubtitles.add(new VideoSubtitle(subText, subStartTime, subEndTime));
		}

		/**
		 * A pending rectangle selects VideoPlayer with x, y, w and h extras, otherwise
		 * FullScreenVideoPlayer is used. The rectangle and subtitles are used up by this call, and
		 * the video-playing flag is set before the activity starts.
		 */
		public void androidVideoPlay(String name, boolean looped, String skipText)
		{
			Bundle extras = new Bundle();
			Intent videoIntent;
			boolean isFullScreen = true;
			
			extras.putString("videoName", name);
			if (mVideoRect != null) {
				extras.putInt("x", mVideoRect.mX);
				extras.putInt("y", mVideoRect.mY);
				extras.putInt("w", mVideoRect.mW);
				extras.putInt("h", mVideoRect.mH);
				isFullScreen = false;
				mVideoRect = null;
			}
			extras.putString("skipText", skipText);
			if (mVideoSubtitles != null) {
				extras.putParcelableArrayList("subtitles", mVideoSubtitles);
				mVideoSubtitles = null;
			}
			extras.putBoolean("looped", looped);
			extras.putInt("volume", mVideoVolume);

			videoIntent =  new Intent(mDynamicParent, isFullScreen ? FullScreenVideoPlayer.class : VideoPlayer.class);
			// NEW_TASK allows the activity to be started from this context, which may not be an
			// activity's own task.
			videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			videoIntent.putExtras(extras);
			GameActivity.getInstance().setVideoPlaying(true);
			mDynamicParent.startActivity(videoIntent);
		}
		
		public void androidVideoSetRect(int x, int y, int w, int h)
		{
			// Reuses the pending rectangle if one exists, so repeated calls before a play only
			// overwrite its four values.
			if (mVideoRect == null) {
				mVideoRect = new JSexyRect();
			}
			
			mVideoRect.mX = x;
			mVideoRect.mY = y;
			mVideoRect.mW = w;
			mVideoRect.mH = h;
		}
		
		public boolean bfgBeginPurchase()
		{
			// The purchase is posted and runs later, so the returned flag reflects earlier state,
			// not the outcome of this request.
			mHandler.post(new Runnable() { public void run() { BFGWrapper.beginPurchase(GameActivity.getProductID()); }});
			return beginPurchaseResult;
		}
	
		public void bfgEnableBilling(boolean isStarted)
		{
			// Only records the flag on GameActivity; no billing call is made here.
			GameActivity.IS_BILLING_STARTED = isStarted;	
		}
	
		public void bfgHideAds()
		{
			mHandler.post(new Runnable() { public void run() { BFGWrapper.stopAds(); } } );
		}
	
		public boolean bfgIsPurchase()
		{
			return BFGWrapper.isPurchased(GameActivity.getProductID());
		}
	
		public void bfgLogGameCompleted() { BFGWrapper.logGameCompleted(); }
	
		public void bfgLogLevelFinished(String levelName) { BFGWrapper.logLevelFinished(levelName); }
	
		public void bfgLogLevelStart(String levelName) { BFGWrapper.logLevelStart(levelName); }
	
		public void bfgLogMainMenuShown() { BFGWrapper.logMainMenuShown(); }
	
		public void bfgLogOptionsShown() { BFGWrapper.logOptionsShown(); }
	
		public void bfgLogPurchaseMainMenuShown() { BFGWrapper.logPurchaseMainMenuShown(); }
	
		public void bfgLogPurchasePayWallShown(String in_szTitle) { BFGWrapper.logPurchasePayWallShown(in_szTitle); }
	
		public void bfgLogRateMainMenuCanceled() { BFGWrapper.logRateMainMenuCanceled(); }
	
		public void bfgMoreGames() {		
			Intent showIntent = new Intent(mDynamicParent, WatermarkActivity.class);
			mDynamicParent.startActivity(showIntent);
		}
	
		public void bfgPrivacy() {
			mHandler.post(new Runnable() { public void run() { BFGWrapper.showPrivacy(); } } );
		}
	
		public void bfgRestorePurchase() {
			mHandler.post(new Runnable() { public void run() { BFGWrapper.restorePurchase(GameActivity.getProductID()); } });
		}
	
		public void bfgSequel() {
			mHandler.post(new Runnable() { public void run() { BFGWrapper.showSequel(); } } );
		}
	
		public void bfgSetAdsOrigin(int origin) { BFGWrapper.setAdsOrigin(origin); }
	
		public void bfgShowAds() {
			mHandler.post(new Runnable() { public void run() { BFGWrapper.startAds(); } } );
		}
	
		public void bfgShowInGameRating() {
			mHandler.post(new Runnable() { public void run() { BFGWrapper.rateInGame(mDynamicParent); } });
		}
	
		public void bfgShowSplash() {
			mHandler.post(new Runnable() { public void run() { BFGWrapper.showSplash(mDynamicParent); }});
		}
	
		public boolean bfgSplashSent() { return BFGWrapper.isSplashSent(); }
	
		public void bfgSupport() {
			mHandler.post(new Runnable() { public void run() { BFGWrapper.showSupport(); } } );
		}
	
		public void bfgTaF() {
			// Shows the wrapper's tell-a-friend screen first, then also composes an email from
			// string resources with a store link.
			BFGWrapper.showTaF();
			
			String device = "Android";
			String storeLink = "https://play.google.com/store/apps/details?id=";
			
			if(isAmazon) {
				device = "Kindle";
				storeLink = "http://www.amazon.com/gp/mas/dl/android?p=";
			}
			
			// The game title is appended to the store prefix, and the link is wrapped in an HTML
			// anchor whose visible text is the same URL.
			storeLink += GameActivity.getGameTitle();
			storeLink = "<a href=\"" + storeLink + "\">" + storeLink + "</a>";
			
			String gameTitle = getResources().getString(R.string.app_name_full);
			
			String subject = getResources().getString(R.string.check_out_game, gameTitle, device);
			
			String body = getResources().getString(R.string.game_experience, gameTitle, device, storeLink);
			
			// An empty recipient leaves the address for the user to fill in.
			androidSendEmail("", subject, body);
		}

		public void bfgTerms() {
			mHandler.post(new Runnable() { public void run() { BFGWrapper.showTerms(); } } );
		}

		/**
		 * Does nothing after exit is requested or while there is no surface; the context-lost
		 * result of swap is ignored.
		 */
		public void flipGlBuffers() {
			if (mDone) return;
			if (mHasSurface) {
				mEglHelper.swap();
			}
		}

		public void logAndroidMessage(String szMessage) {
			Log.v("BLAM_DEBUG", szMessage);
		}
		
		// WhisperSync stuff

		public void androidSetCurrentSlot(int slot) {

			WhisperSyncWrapper.getInstance().setCurrentSlot(slot);
			
		}

		public void androidResetProfile() {

			WhisperSyncWrapper.getInstance().clearData();
			
		}

		public void androidUpdateCRC32() {
		}

		public void androidSaveUser() {

			WhisperSyncWrapper.getInstance().saveData();
			
		}

		public void androidSetIntegerValue(String profileVarName, int value) {

			WhisperSyncWrapper.getInstance().setIntData(profileVarName, value);
			
		}

		public void androidSetFloatValue(String profileVarName, float value) {

			WhisperSyncWrapper.getInstance().setDoubleData(profileVarName, value);
			
		}

		public void androidSetBoolValue(String profileVarName, boolean value) {

			WhisperSyncWrapper.getInstance().setBoolData(profileVarName, value);
			
		}

		public void androidSetStringValue(String profileVarName, String value) {

			WhisperSyncWrapper.getInstance().setStringData(profileVarName, value);
			
		}

		public String androidGetIntegerValue(String profileVarName) { return WhisperSyncWrapper.getInstance().getIntData(profileVarName); }
		public String androidGetFloatValue(String profileVarName) { return WhisperSyncWrapper.getInstance().getDoubleData(profileVarName); }
		public String androidGetBoolValue(String profileVarName) { return WhisperSyncWrapper.getInstance().getBoolData(profileVarName); }
		public String androidGetStringValue(String profileVarName) { return WhisperSyncWrapper.getInstance().getStringData(profileVarName); }

		// Achievement stuff
		
        void androidAchievementEarned(String achievementId) {
            // The achievement id is prefixed with GameActivity's prefix and an underscore before
            // being sent.
            WhisperSyncWrapper.getInstance().updateAchievementProgress(GameActivity.AMAZON_ACHIEVEMENT_PREFIX + "_" + achievementId);
        }
		
		void androidShowAchievementsOverlay() { WhisperSyncWrapper.getInstance().showAchievementsOverlay(); }
		
		/**
		 * Waits while paused, unfocused, without a surface, or with the context lost, but never
		 * once mDone is set, so an exit request always gets past the wait loop.
		 */
		private boolean needToWait() {
			return (mPaused || !mHasFocus || !mHasSurface || mContextLost) && !mDone;
		}
		
		public void onPause() {
	        // Skipped while the image viewer is shown, so the game keeps running behind it; no
	        // notify is needed because pausing never wakes a waiter.
	        if (!GameActivity.getInstance().isImageViewerShow()) {
				synchronized (this) {
					GGEGameLib.onPause(this);
					mPaused = true;
				}
			}
		}

		public void onResume() {
			synchronized (this) {
				GGEGameLib.onResume(this);
				mPaused = false;
				// Wakes processEvents if it is waiting on this monitor for the pause to end.
				notify();
			}
		}
		
		public void onVideoEnd() {
			synchronized (this) {
				GGEGameLib.onVideoEnd(this);
			}
		}
		
		public void onWindowFocusChanged(boolean hasFocus) {
			synchronized (this) {
				mHasFocus = hasFocus;

				// Once the game is running, focus changes also pause and resume it
				if(GameActivity.IS_GAME_STARTED && mIsRun) {
					if (mHasFocus) {
						GGEGameLib.onResume(this);
						mPaused = false;
					} else if (!GameActivity.getInstance().isImageViewerShow()) {
						GGEGameLib.onPause(this);
						mPaused = true;
					}
				}
				
				// Only gaining focus can unblock needToWait, so only that case notifies.
				if (mHasFocus == true) {
					notify();
				}
			}
		}
		
		/**
		 * The w and h arguments are ignored, and the display size is always used; mSizeChanged
		 * makes the next processEvents recreate the EGL surface.
		 */
		public void onWindowResize(int w, int h) {
			synchronized (this) {
				mWidth = displayWidth;
				mHeight = displayHeight;
				mSizeChanged = true;
			}
		}

		/**
		 * Returns the descriptor, start offset and length, so the asset can be read directly from
		 * its containing file; null when the asset is missing or opening throws.
		 */
		public GGEAndroidFile openAndroidFile(String filename) {
			GGEAndroidFile f = null;
			
			try {
				AssetFileDescriptor fileAssetDescriptor = null;
				if (GameActivity.USE_EXTENSION_FILES && GameActivity.mMainExpansionFile != null)
					fileAssetDescriptor = GameActivity.mMainExpansionFile.getAssetFileDescriptor(filename);
				else
					fileAssetDescriptor = mAssetManager.openFd(filename);
				
				if(fileAssetDescriptor != null) {
					f = new GGEAndroidFile();
					f.fd = fileAssetDescriptor.getFileDescriptor();
					f.nStartOffset = fileAssetDescriptor.getStartOffset();
					f.nLength = fileAssetDescriptor.getLength();
				}
			} catch (IOException e) {
				f = null;
			}

			return f;
		}

		public class GGEAndroidFile {
			public FileDescriptor fd;
			public long nStartOffset;
			public long nLength;
		}

		/**
		 * Order matters: a paused thread first drops its EGL surface, then waits; after waking it
		 * restarts EGL, recreates the surface, and only then reports surfaceCreated before
		 * sizeChanged. Trace: onPause sets mPaused, this call runs finish, waits until onResume,
		 * then start reuses the kept display and context, createSurface binds a new surface, and
		 * both game-lib callbacks fire.
		 */
		public void processEvents() {
			try {
				boolean tellRendererSurfaceChanged = false;
				boolean doRestart = false;
				synchronized (this) {
					if (mPaused) {
						mEglHelper.finish();
						doRestart = true;
					}
					if (needToWait()) {
						while (needToWait()) {
							wait();
						}
					}
					if (mDone) {
						GGEGameLib.shutdown(this);
						return;
					}
					// Size and change flag are snapshotted under the lock so the EGL work below
					// can run outside it without blocking UI callbacks.
					tellRendererSurfaceChanged = mSizeChanged;
					mCurWidth = mWidth;
					mCurHeight = mHeight;
					mSizeChanged = false;
				}
				if (doRestart) {
					// The same 16-bit depth request as guardedRun; start keeps the display and
					// context because only the surface was destroyed.
					int[] configSpec = {EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE};
					mEglHelper.start(configSpec);
					mTellRendererSurfaceCreated = true;
					tellRendererSurfaceChanged = true;
				} 
				if (tellRendererSurfaceChanged) {
					mEglHelper.createSurface(mHolder);
					mTellRendererSurfaceChanged = true;
				}
				if(mTellRendererSurfaceCreated) {
					GGEGameLib.surfaceCreated(this);
					mTellRendererSurfaceCreated = false;
				}
				if (mTellRendererSurfaceChanged) {
					GGEGameLib.sizeChanged(this, mCurWidth, mCurHeight);
					mTellRendererSurfaceChanged = false;
				}
				
				return;
			} catch (InterruptedException e) {
				// Fall thru and exit normally.
			}
		}
		
		public void requestExitAndWait() {
			// don't call this from GLThread thread or it is a guaranteed
			// deadlock!
			synchronized (this) {
				mDone = true;
				notify();
			}
			try {
				// Blocks the caller until run returns, meaning the game loop has ended and the
				// semaphore has been released.
				join();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}

		public void saveUserData() {
			synchronized (this) {
				GGEGameLib.saveUserData(this);
			}
		}


		public void surfaceCreated() {
			// This is called when the surface is first created or after it has
			// been destroyed.
			synchronized (this) {
				mHasSurface = true;
				mContextLost = false;
				notify();
			}
		}

		public void surfaceDestroyed() {
			// Surface will be destroyed when we return
			synchronized (this) {
				mHasSurface = false;
				// With mHasSurface false, flipGlBuffers stops swapping and the next processEvents
				// waits for a new surface.
				notify();
			}
		}

	} 

	/**
	 * Owns the EGL display, config, context and surface for GLThread; only that thread calls into
	 * it.
	 */
	private class EglHelper {
		boolean mCompleteFinish = false;


		public GL createSurface(SurfaceHolder holder) {
			// The old surface is unbound and destroyed before a replacement is created, so at most
			// one window surface exists.
			if (mEglSurface != null) {
				mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_CONTEXT);

				mEgl.eglDestroySurface(mEglDisplay, mEglSurface);

			}

			mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, holder, null);

			mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);

			// Always returns null; callers only rely on the new surface being made current.
			return null;
		}
		
		public void requestCompleteFinish() {
			mCompleteFinish = true;
		}
		
		public void finish() {
			// The surface is always released; the context and display survive unless
			// requestCompleteFinish was called, which lets a pause restart reuse them.
			if (mEglSurface != null) {
				mEgl.eglMakeCurrent(mEglDisplay, 
						EGL10.EGL_NO_SURFACE, 
						EGL10.EGL_NO_SURFACE, 
						EGL10.EGL_NO_CONTEXT);

				mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
				mEglSurface = null;
			}
			if(mCompleteFinish) {
				if (mEglContext != null) {
					mEgl.eglDestroyContext(mEglDisplay, mEglContext);
					mEglContext = null;
				}
				if (mEglDisplay != null) {
					mEgl.eglTerminate(mEglDisplay);
					mEglDisplay = null;
				}
			}
		}
		
		public void start(int[] configSpec) {

			mEgl = (EGL10)EGLContext.getEGL();

			// Display and config are chosen only the first time; eglChooseConfig keeps the first
			// config matching the depth request.
			if (mEglDisplay == null) {
				mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				int[] version = new int[2];
				mEgl.eglInitialize(mEglDisplay, version);
				EGLConfig[] configs = new EGLConfig[1];
				int[] num_config = new int[1];
				mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1, num_config);
				mEglConfig = configs[0];
			}

			if (mEglContext == null) {
				mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
			}

			// Cleared because finish already destroyed any earlier surface, so createSurface must
			// not try to destroy it again.
			mEglSurface = null;
		}

		public boolean swap() {
			mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
			// Returns false only when the swap reports a lost context.
			return mEgl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
		}
		
		EGL10 mEgl;
		EGLContext mEglContext;
		EGLConfig mEglConfig;
		EGLSurface mEglSurface;
		EGLDisplay mEglDisplay;

		public EglHelper() {
			mEglContext = null;
			mEglDisplay = null;
			mEglSurface = null;
		}
	};

	/**
	 * One permit shared by every instance, which serialises GLThread.guardedRun across the
	 * process.
	 */
	private static final Semaphore sEglSemaphore = new Semaphore(1);
	/**
	 * Written by onWindowResize and read and cleared by processEvents, always under the GLThread
	 * monitor.
	 */
	private boolean mSizeChanged = false;
	private SurfaceHolder mHolder;
    private GLThread mGLThread;
    private Handler   mHandler;
    
	public boolean onAccelerometer(float x, float y, float z) {
		return false;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Blocks the UI thread until the render thread finishes, so the game loop must be able to
		// reach processEvents and observe mDone.
		mGLThread.requestExitAndWait();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	/**
	 * The back key is always consumed; the game lib hears about it only while back blocking is
	 * off, and every other key returns false.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean used = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mBlockBackButton == false) {
			    GGEGameLib.onBackBtnClick(null);
			}
			used = true;
		}
		
		return used;
	}

	public void onPause() {
		mGLThread.onPause();
	}

	public void onResume() {
		mGLThread.onResume();
	}
	
	// Touch actions passed to the game: 1 = down, 2 = move, 3 = up, -1 = all canceled
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public boolean onTouchEvent(MotionEvent event) { 		
		// Fed first so long presses are detected alongside the raw touch reports below.
		mGestureDetector.onTouchEvent(event);
		
		// Every pointer's id and position is captured, but each case below reports only one
		// pointer.
		final int pointerNumber = event.getPointerCount();
		
		int ids[] = new int[pointerNumber];
		final float xs[] = new float[pointerNumber];
		final float ys[] = new float[pointerNumber];
		
		for(int i = 0; i < pointerNumber; i++) {
			ids[i] = event.getPointerId(i);
			xs[i] = event.getX(i);
			ys[i] = event.getY(i);
		}		
		
 		switch(event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
				final int idDown = event.getPointerId(0);
				final float xDown = xs[0];
				final float yDown = ys[0];
				mHandler.post(new Runnable() { public void run() { GGEGameLib.handleTouchEvent(mGLThread, xDown, yDown, 1, pointerNumber, pointerNumber, idDown); }});
 		}
 		break;
		case MotionEvent.ACTION_UP: {
 				final int idUp = event.getPointerId(0);
 				final float xUp = xs[0];
 				final float yUp = ys[0];
 				mHandler.post(new Runnable() { public void run() { GGEGameLib.handleTouchEvent(mGLThread, xUp, yUp, 3, pointerNumber, pointerNumber, idUp); }});
 		}
 		break;
		case MotionEvent.ACTION_CANCEL:
	 		{
	 			mHandler.post(new Runnable() { public void run() { GGEGameLib.handleTouchEvent(mGLThread, 0, 0, -1, pointerNumber, pointerNumber, 0); }});
	 		}
	 		break;
		case MotionEvent.ACTION_MOVE: 
		{		
			final int idMove = event.getPointerId(0);
			final float xMove = xs[0];
			final float yMove = ys[0];
			mHandler.post(new Runnable() { public void run() { GGEGameLib.handleTouchEvent(mGLThread, xMove, yMove, 2, pointerNumber, pointerNumber, idMove); }});
		}
		break;
		case MotionEvent.ACTION_POINTER_DOWN:
		{					
			// Shifting the action gives the pointer index. For example, action 0x0105 masks to
			// POINTER_DOWN (5) and shifts to index 1.
			int i = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int idDown = event.getPointerId(i);
			final float xDown = xs[i];
			final float yDown = ys[i];
			mHandler.post(new Runnable() { public void run() { GGEGameLib.handleTouchEvent(mGLThread, xDown, yDown, 1, pointerNumber, pointerNumber, idDown); }});
		}
		break;
		case MotionEvent.ACTION_POINTER_UP: {					
			int i = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int idUp = event.getPointerId(i);
			final float xUp = xs[i];
			final float yUp = ys[i];
			mHandler.post(new Runnable() { public void run() { GGEGameLib.handleTouchEvent(mGLThread, xUp, yUp, 3, pointerNumber, pointerNumber, idUp); }});
		}
		break;
		}
		return true;
	}
	
	public void onVideoEnd() {
		mGLThread.onVideoEnd();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mGLThread.onWindowFocusChanged(hasFocus);
	}

	public void saveUserData() {
		mGLThread.saveUserData();
	}
	
	/**
	 * The surface callback is registered before the thread starts, and the thread is published to
	 * GameActivity. The outer mHandler is assigned last, while the thread keeps its own handler
	 * reference from its constructor.
	 */
	private void init(AssetManager assetManager, Handler handler) {
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		mGLThread = new GLThread(assetManager, handler);
		mGLThread.start();
	    GameActivity.g_GLThread = mGLThread;
		mHandler = handler;
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onDown(MotionEvent e) { return true; }
		@Override
		public void onLongPress(MotionEvent e) {
			
			super.onLongPress(e);
			
	        mHandler.post(new Runnable() { @TargetApi(Build.VERSION_CODES.FROYO) public void run() { GGEGameLib.onLongPress(mGLThread); } });
		}
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Width and height are passed, but onWindowResize uses the display size instead.
		mGLThread.onWindowResize(w, h);
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		mGLThread.surfaceCreated();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mGLThread.surfaceDestroyed();
	}
	
	/**
	 * Mutable x, y, width and height holder for the pending video rectangle; all four start at
	 * zero.
	 */
	private class JSexyRect {
		public int mH = 0;
		public int mW = 0;
		public int mX = 0;
		public int mY = 0;
		
		public JSexyRect()
		{
			mX = mY = mW = mH = 0;
		}
	}
}
