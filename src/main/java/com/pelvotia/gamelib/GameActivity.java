/*
 * Hosts a game's GL surface view in a full-screen activity and connects it to the bfg library's
 * lifecycle, branding, in-app purchase and notification callbacks. Subclasses supply per-game
 * settings through abstract getters, which initVariables copies into static fields during
 * onCreate. Startup runs through notifications: cold start shows branding, and branding completion
 * either launches the extension downloader or starts the game. On the amazon store type it
 * initializes the WhisperSync wrapper instead, and that wrapper's notifications start the game.
 * Most state is static and shared with other activities, such as the video player, image viewer
 * and downloader. Flags like IS_GAME_STARTED, NEED_TO_START_GAME and the background, video and
 * image-viewer flags decide when the game starts and when the library is paused or resumed.
 */
package com.pelvotia.gamelib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgPurchase;
import com.bigfishgames.bfglib.bfgReachability;
import com.bigfishgames.bfglib.bfgSettings;
import com.mobileapptracker.MobileAppTracker;

import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public abstract class GameActivity extends Activity {

    /**
     * Bundle key that onCreateDialog reads the product id from when it builds the purchase
     * confirmation dialog.
     */
    private static final String CONFIRM_PURCHASE_PRODUCT_ID = "CONFIRM_PURCHASE_PRODUCT_ID";
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog; an id with no case there
     * yields a null dialog.
     */
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int DIALOG_VALIDATION_FAILED = 3;
    private static final int DIALOG_CONFIRM_PURCHASE_ID = 4;
    private static final String TAG = "Blam Game Activity";

    /**
     * Created lazily by startGame or onStart and null until then, which is why most forwarding
     * methods below check it before use.
     */
    private GGEGLSurfaceView view;
    /**
     * Set in every onCreate, so it refers to the most recently created instance; getInstance
     * returns null before the first onCreate.
     */
    private static GameActivity instance = null;

    /**
     * The width always holds the larger display side and the height the smaller one, so the pair
     * describes landscape whatever the orientation at onCreate.
     */
    public static int mDisplayWidth, mDisplayHeight;
    private static String mGameTitle, mProductId;
    /**
     * Built in _handleBrandingComplete; onResumeGoogle relaunches it while a download is still
     * unfinished.
     */
    public static Intent intentExtDwnl;

    // Google public key
    public static String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    // Flag to know that force close is called
    public static boolean FORCED_CLOSE = false;

    public static boolean IS_GAME_FULL = true;

    public static boolean USE_EXTENSION_FILES = true;

    /**
     * Set when the downloader is launched; together with IS_EXTENSION_DOWNLOADED being false, it
     * makes every Google resume reopen the downloader.
     */
    public static boolean STARTED_TO_DOWNLOAD_EXTENSION_FILES = false;

    /**
     * Defaults only; initVariables overwrites this and the size below with the subclass values in
     * onCreate.
     */
    public static int mExtFileVersion = 5;

    public static long mExtFileSize = 720355205L;
    
    /**
     * Set true only when startUsingService succeeds; resume, stop and cleanup of the purchase
     * service are gated on it.
     */
    public static boolean mBillingAvailable = false; 
    
    public static boolean IS_EXTENSION_DOWNLOADED = false;

    /**
     * Set by startGame and reset in each onCreate; key and lifecycle forwarding to the view only
     * happens while it is true.
     */
    public static boolean IS_GAME_STARTED = false;
     
    public static boolean IS_BILLING_STARTED = false;

    /**
     * When true, the resume paths and the non-Amazon onStart path create the game view; each
     * clears it once the game has started.
     */
    public static boolean NEED_TO_START_GAME = false;

    public static boolean NEED_TO_SHOW_DASHBOARD = false;

    public static boolean NEED_TO_SHOW_BRANDING = false;

    protected static final String VIDEO_FORMAT_MP4 = ".mp4";

    protected static final String VIDEO_FORMAT_WEBM = ".webm";

    /**
     * Replaced by the subclass value in initVariables; the two constants above are the formats
     * offered.
     */
    public static String SUPPORTED_VIDEO_FORMAT = VIDEO_FORMAT_MP4;

    public static String AMAZON_ACHIEVEMENT_PREFIX = "";
    
    /**
     * True between onStart and onStop; exposed through isVisible().
     */
    private boolean isVisible = false;
    
    /**
     * Last window focus state, replayed to the view one second after the view is created, since
     * focus may change before the view exists.
     */
    private boolean  mHasFocus = false;
	
    private KeyguardManager keyguardManager;
    
    /**
     * A new receiver is created on every resume and unregistered on pause.
     */
    private ScreenStateReceiver screenStateReceiver;
    
    /**
     * Must run before initHasOffers, which reads HASOFFERS_INSTALL_EVENT_ID; onCreate calls it
     * first for that reason.
     */
    public void initVariables() {
        USE_EXTENSION_FILES = isUsingExtensionFiles();
        IS_GAME_FULL = isGameFull();
        mExtFileVersion = getExtFileVersion();
        mExtFileSize = getExtFileSize();
        BASE64_PUBLIC_KEY = getBase64PublicKey();
        HASOFFERS_INSTALL_EVENT_ID = getHasOffersInstallId();
        HASOFFERS_UNLOCK_EVENT_ID = getHasOffersUnlockId();
        SUPPORTED_VIDEO_FORMAT = getSupportedVideoFormat();
        AMAZON_ACHIEVEMENT_PREFIX = getAmazonAchievementPrefix();
    }

    public static ZipResourceFile mMainExpansionFile = null;

    /**
     * Static so the bundle outlives a single activity instance; it is read and written only
     * through the instance accessors below.
     */
    private static Bundle videoBundle = null;

    // HasOffers event ids, taken from the subclass in initVariables()
    protected static String HASOFFERS_INSTALL_EVENT_ID = "";

    /**
     * When empty, purchase success skips the unlock tracking call.
     */
    protected static String HASOFFERS_UNLOCK_EVENT_ID = "";

    /**
     * initHasOffers builds the tracker only when neither this key nor the advertiser id is empty.
     */
    private static final String HASOFFERS_KEY =  "YOUR_HASOFFERS_KEY";

    private static final String HASOFFERS_MOBILE_AD_ID = "YOUR_HASOFFERS_ADVERTISER_ID";

    /** Tracker implementation for HasOffers */
    private MobileAppTracker mobileAppTracker = null;

    /**
     * Static so that other activities (FullScreenVideoPlayer, ImageViewer, e.g.) can read it.
     */
    private static boolean isApplicationInBackground = false;

    /**
     * Created in onCreate but not acquired; keepScreenOn acquires and releases it.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Derived in onCreate from the app_store setting, and from then on it chooses the billing
     * setup and the resume path.
     */
    private static boolean isAmazon = false;
   
    /**
     * This flag and the image-viewer flag below make pauseBfg and resumeBfg skip while the app is
     * in the foreground.
     */
    private static boolean isVideoPlaying = false;

    private static boolean isImageViewerShow = false;
	
	/**
	 * Default-preferences key holding the simple class name of the last viewed screen;
	 * restoreLastViewedActivity reads it.
	 */
	private static final String LAST_VIEWED_ACTIVITY = "LAST_VIEWED_ACTIVITY";
    
	/**
	 * Game thread used to forward main menu taps to the game.
	 */
	public static GGEGLSurfaceView.GLThread g_GLThread = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Static flags survive earlier instances in the same process; if this one stayed set,
        // onResumeGoogle would finish the new activity.
        FORCED_CLOSE = false;
        
        // A new instance has no game view yet, even when an earlier one in this process started
        // the game.
        IS_GAME_STARTED = false;
        
        // Must run before initHasOffers below, which uses the install event id loaded here.
        initVariables(); // load the per-game values from the subclass

        instance = this;

        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Full screen.
        getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Library setup, observer registration and activityCreated all happen before the
		// bfgSettings reads that follow.
		bfgManager.initializeWithActivity(this, savedInstanceState);
        bfgLibInit();
        bfgManager.activityCreated(this);
        
        setGameTitle();
        setProductID();
		
		// Defaults to "google"; valueOf throws IllegalArgumentException if the setting names no
		// bfgStoreType constant. A setting of "amazon" makes isAmazon true.
		String store = bfgSettings.getString("app_store", "google");
        bfgPurchase.bfgStoreType type = bfgPurchase.bfgStoreType.valueOf(store);
        isAmazon = type == bfgPurchase.bfgStoreType.amazon;

        //You should initialize IAP early in the application lifecycle!
        if(isAmazon) {
            // On the amazon store the service is set up here and started in onStart; other stores
            // do both inside startGame.
            bfgPurchase.sharedInstance().setupService(this);
        }
        
        initHasOffers();
        
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display  = wm.getDefaultDisplay();
        // A display reporting 720 by 1280 in portrait gives mDisplayWidth 1280 and mDisplayHeight
        // 720.
        mDisplayWidth = Math.max(display.getWidth(), display.getHeight());
        mDisplayHeight = Math.min(display.getWidth(), display.getHeight());

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on but allows it to dim while held.
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Bfg Wake Lock");
    }

    /**
     * Does nothing if the view already exists, so the several callers (notifications, resume
     * paths) create at most one view per activity.
     */
    private void startGame() {
        if (view == null)
        {
            view = new GGEGLSurfaceView(this, getAssets(), new Handler());		
            
            if(!isAmazon) {
                //You should initialize IAP early in the application lifecycle!
                bfgPurchase.sharedInstance().setupService(this);

                // A failed service start only shows the cannot-connect dialog; the game still
                // starts, with mBillingAvailable left false.
                if (! bfgPurchase.sharedInstance().startUsingService()) {
                    showDialog(DIALOG_CANNOT_CONNECT_ID);
                }
                else {
                    mBillingAvailable = true;
                }
            }
            
            setContentView(view); 
            
            // pass the current focus state to the view once it is set up
            view.postDelayed(new Runnable() {
                 public void run() {
                     // mHasFocus is read when this runs, 1000 ms later, so the view receives the
                     // latest focus state rather than the one at creation.
                     view.onWindowFocusChanged(mHasFocus);
                 }
            }, 1000);

            IS_GAME_STARTED = true;
            
            NEED_TO_START_GAME = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;
        
        // On the amazon store the purchase service restarts on every onStart; other stores start
        // it only when the view is created.
        if (isAmazon) {
            //You should initialize IAP early in the application lifecycle!
            if(!bfgPurchase.sharedInstance().startUsingService()) {
                showDialog(DIALOG_CANNOT_CONNECT_ID);
            }
            else {
                mBillingAvailable = true;
            }
        } else if (NEED_TO_START_GAME) {
        	// Same steps as startGame, including non-Amazon billing setup, run here when a start
        	// was requested before this activity became visible.
        	if (view == null)
            {
                view = new GGEGLSurfaceView(this, getAssets(), new Handler());		
                
                //You should initialize IAP early in the application lifecycle!
                bfgPurchase.sharedInstance().setupService(this);
                
                if (! bfgPurchase.sharedInstance().startUsingService()) {
                    showDialog(DIALOG_CANNOT_CONNECT_ID);
                }
                else {
                    mBillingAvailable = true;
                }
                
                setContentView(view); 
                
                // pass the current focus state to the view once it is set up
                view.postDelayed(new Runnable() {
                     public void run() {
                         view.onWindowFocusChanged(mHasFocus);
                     }
                }, 1000);
                

                IS_GAME_STARTED = true;
                
                NEED_TO_START_GAME = false;
            }
        }
        // reopen the video player if it was the last viewed screen
        restoreLastViewedActivity();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
    }
    
    public static void setProductID() {
        // Falls back to "no_product_id" when the setting is missing; purchase checks and restores
        // use this value.
        mProductId = bfgSettings.getString("iap_default_product_id", "no_product_id");
    }
    
    public static String getProductID() {
        return mProductId;
    }
    
    public static void setGameTitle() {
        // Uses the same fallback string as the product id when the setting is missing.
        mGameTitle = bfgSettings.getString("game_title", "no_product_id");
    }
    
    public static String getGameTitle() {
        return mGameTitle;
    }
    
    /**
     * Each method name registered here must match a public handler below that takes an
     * NSNotification, so renaming either side needs the other to change. The observers are removed
     * in onDestroy.
     */
    protected void bfgLibInit() {
        NSNotificationCenter.defaultCenter().addObserver(this,"_handleColdStart",
            "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
        NSNotificationCenter.defaultCenter().addObserver(this,"_handleWarmStart",
            "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
        NSNotificationCenter.defaultCenter().addObserver(this,"_handleBrandingComplete",
            "BFGBRANDING_NOTIFICATION_COMPLETED", null);
        NSNotificationCenter.defaultCenter().addObserver(this,"_hadleMainMenuTapped",
            "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this,"handlePurchaseStarted",
                "NOTIFICATION_PURCHASE_STARTED", null);
        NSNotificationCenter.defaultCenter().addObserver(this,"notification_productinformation",
                "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
        NSNotificationCenter.defaultCenter().addObserver(this,"notification_askuser",
            "NOTIFICATION_PURCHASE_ASKUSER", null);
        NSNotificationCenter.defaultCenter().addObserver(this,"notification_purchase_succeeded",
            "NOTIFICATION_PURCHASE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this,"notification_purchase_failed",
            "NOTIFICATION_PURCHASE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this,"notification_restore_succeeded",
            "NOTIFICATION_RESTORE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this,"notification_restore_failed",
            "NOTIFICATION_RESTORE_FAILED", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this,"whispersyncInitComplete",
            "whispersyncInitComplete", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this,"whispersyncDataLoaded",
            "whispersyncDataLoaded", null);
    }
    
    public void whispersyncInitComplete(NSNotification note) {
        
        // Waits 5000 ms, then, if the reachability status equals 0, clears INCOMING_CLOUD_DATA. It
        // then calls whispersyncDataLoaded itself with a null note, which starts the game when
        // that flag is false.
        NSNotificationCenter.defaultCenter().postDelayed(new Runnable() {
         
            public void run() {
                if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == 0) {
                    setKeyValue("INCOMING_CLOUD_DATA", false);
                }
                whispersyncDataLoaded(null);
            }
            
        }, 5000);
    }
    
    public void whispersyncDataLoaded(NSNotification note) {
        
        // While INCOMING_CLOUD_DATA is stored as true, nothing starts here; the IS_GAME_STARTED
        // check stops the delayed call and the real notification from both starting the game.
        if (getKeyValue("INCOMING_CLOUD_DATA", false) == false) {
            setKeyValue("INCOMING_CLOUD_DATA", false);
            
            if (IS_GAME_STARTED == false) {
                
                // A restore is requested when the product is not yet owned, before the game view
                // is created.
                boolean isPurchased = bfgPurchase.sharedInstance().isPurchased(mProductId);
                
                if(!isPurchased)
                {
                    BFGWrapper.restorePurchase(mProductId);
                }
                
                startGame();
                // On the amazon store mBillingAvailable was set in onStart, so the service resumes
                // right after the game starts.
                if (mBillingAvailable) {
                    bfgPurchase.sharedInstance().resumeUsingService();
                }
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // DIALOG_VALIDATION_FAILED has its own title but reuses the billing-not-supported message.
        switch (id) {
        case DIALOG_CANNOT_CONNECT_ID:
            return createDialog(R.string.cannot_connect_title, R.string.cannot_connect_message);
        case DIALOG_BILLING_NOT_SUPPORTED_ID:
            return createDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
        case DIALOG_VALIDATION_FAILED:
            return createDialog(R.string.billing_validation_failed_title, R.string.billing_not_supported_message);
        case DIALOG_CONFIRM_PURCHASE_ID:
            // Reads the product id from args, so this dialog must be shown through the showDialog
            // overload that passes a Bundle.
            final String productid = args.getString(CONFIRM_PURCHASE_PRODUCT_ID);
            return createPurchaseConfirmationDialog(productid);
        default:
            return null;
        }
    }
    
    private Dialog createPurchaseConfirmationDialog(String productid) {    
        // Shows the id in the title. OK completes the purchase through bfgPurchase and No simply
        // dismisses the dialog; it cannot be cancelled with Back.
        String message = String.format("Purchase our debug product %s?", productid);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message)
            .setIcon(android.R.drawable.stat_sys_warning)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    bfgPurchase.sharedInstance().completePurchase(getProductID());
                }
            })
            .setNegativeButton(android.R.string.no, null);
        
        return builder.create();
    }
    
    private Dialog createDialog(int titleId, int messageId) {
        // The help URL resource may contain placeholders, which are filled from the current locale
        // before parsing.
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
            .setIcon(android.R.drawable.stat_sys_warning)
            .setMessage(messageId)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                // Learn more opens the help URI through ACTION_VIEW; OK just closes the dialog.
                public void onClick(DialogInterface dialog, int which) {                
                    Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);                
                    startActivity(intent);
                }
            });

        return builder.create();
    }
    
    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();            
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        
        return str;
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // The check runs first so that user data is saved only when another package's activity is
        // on top. Switching to this app's own screens, such as the video player, skips the save.
        checkIsApplicationInBackground();
        
        if (IS_GAME_STARTED && view != null) {
        	view.onPause();
        	
            if (isApplicationInBackground) {
                // The app just went to background.
                view.saveUserData();
                if(isAmazon) {
                    WhisperSyncWrapper.getInstance().saveData();
                }
            }
        }
        // Balanced by resumeUsingService in the resume paths, and in whispersyncDataLoaded on the
        // amazon store.
        if(mBillingAvailable) {
            bfgPurchase.sharedInstance().stopUsingService();
        }

        // Unregister the screen receiver.
        unRegisterScreenBroadcastReceiver();

        // Pause the bfg library unless a video or the image viewer is shown.
        pauseBfg();
    }
    
    /**
     * Registers the receiver on each resume, matching the unregister in onPause. The view, music
     * and purchase service resume only once the game has started and the keyguard is not
     * restricting input.
     */
    private void onResumeAmazon() {
        // Register screen receiver.
        registerScreenBroadcastReceiver();

        if (!IS_GAME_STARTED) {
            // To pause or resume lowdb/promodb.
            resumeBfg();
        }

        // When the screen is locked, the view stays paused here and this path does not resume it.
        if (IS_GAME_STARTED && !isScreenLocked())
        {
	            // To pause or resume lowdb/promodb.
	            resumeBfg();
	            view.onResume();
	
	
	            GGEMediaPlayer.getInstance().playMusicThatWasStartedInBackground();
	
	            
	            if(mBillingAvailable) {
	                bfgPurchase.sharedInstance().resumeUsingService(); // binds to the receiver again
	            }
        }
        
        // Starts the game when it was requested, then restores the purchase if the product is not
        // owned, since startGame does not restore.
        if(NEED_TO_START_GAME) {
        	startGame();
        	boolean isPurchased = bfgPurchase.sharedInstance().isPurchased(mProductId);
            
            if(!isPurchased)
            {
                BFGWrapper.restorePurchase(mProductId);
            }
            NEED_TO_START_GAME = false;
        }
    }

    private void onResumeGoogle() {
    	// A forced close finishes the activity without registering the receiver or resuming
    	// anything, but the start and downloader checks after this block still run.
    	if (FORCED_CLOSE) {
            finish();
        } else {
    	// Register screen receiver.
        registerScreenBroadcastReceiver();

	        if (!IS_GAME_STARTED) {
	            // To pause or resume lowdb/promodb.
	            resumeBfg();
	        }

	        if (IS_GAME_STARTED && !isScreenLocked()) {
	            // To pause or resume lowdb/promodb.
	            resumeBfg();
	            
	            view.onResume();
	            GGEMediaPlayer.getInstance().playMusicThatWasStartedInBackground();

	            
	            if(mBillingAvailable) {
	                bfgPurchase.sharedInstance().resumeUsingService(); // binds to the receiver again
	            }
	        } 
        }
	            
        // Same start-and-restore sequence as the Amazon path.
        if(NEED_TO_START_GAME) {
        	startGame();
        	boolean isPurchased = bfgPurchase.sharedInstance().isPurchased(mProductId);
            
            if(!isPurchased)
            {
                BFGWrapper.restorePurchase(mProductId);
            }
            NEED_TO_START_GAME = false;
        }
        
        // Reopens the downloader on every resume while a download is started but not complete,
        // unless a forced close is pending.
        if (STARTED_TO_DOWNLOAD_EXTENSION_FILES && !IS_EXTENSION_DOWNLOADED
                && !FORCED_CLOSE) {
            startActivity(intentExtDwnl);
        }
    }
    
    @Override
    protected void onResume() {
        // The store-specific work runs before super.onResume.
        if (isAmazon) {
            onResumeAmazon();
        } else {
            onResumeGoogle();
        }
        
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Once the game has started, the view sees the key first and the event counts as handled
        // if the view consumed it; otherwise, or before start, default activity handling applies,
        // such as Back.
        if (!IS_GAME_STARTED || !view.onKeyDown(keyCode, msg)) {
            return super.onKeyDown(keyCode, msg);
        } else {
            return true;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        if (!IS_GAME_STARTED || ! view.onKeyUp(keyCode, msg)) {
            return super.onKeyUp(keyCode, msg);
        } else {
            return true;
        }
    }
    
    public void clearGameActivity() {
        // Runs the same teardown as onDestroy below when called directly.
        onDestroy();
    }
    
    @Override
    public void onDestroy() {
    	
    	// WhisperSync data is flushed before the superclass teardown and the library shutdown.
    	if (isAmazon == true){
    		 WhisperSyncWrapper.getInstance().flush();
    	}
    	
        super.onDestroy();
    	
    	 //NOTE: this requires onCreate to be called on the BFGLib class again.
        if(mBillingAvailable) {
            // Only cleaned up if the service was successfully started.
            bfgPurchase.sharedInstance().cleanupService();
        }   
        
        // Terminate BFGLib
        bfgManager.destroy();

        // Removes every observer registered in bfgLibInit so that notifications no longer reach
        // this destroyed instance.
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();        
        if(nc != null) {
           nc.removeObserver(this);
        }            

        // Terminate WhisperSync Wrapper
        if(isAmazon){
        	 // Released last, after the library and the observers are gone.
        	 WhisperSyncWrapper.getInstance().release();
        }
    }
    
    public void _handleColdStart(NSNotification n) {
        // _handleBrandingComplete is registered for the branding-completed notification and
        // continues startup from there.
        BFGWrapper.showBranding();
    }
    
    public void _handleWarmStart(NSNotification n) {
    }
        
    public void _handleBrandingComplete(NSNotification n) {
    	// On other stores, the game starts only once the extension files are present; the
    	// downloader is launched in a new task and the flag set for onResumeGoogle.
    	if (!isAmazon) {
	    	if (USE_EXTENSION_FILES && !IS_EXTENSION_DOWNLOADED) {
	    		intentExtDwnl = new Intent(this, ExtensionDownloader.class);
	    		intentExtDwnl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		startActivity(intentExtDwnl);
	    		STARTED_TO_DOWNLOAD_EXTENSION_FILES = true;
	    	} else {
		        startGame();
	    	}
    	} else {
    		// On the amazon store the game starts later, from whispersyncInitComplete or
    		// whispersyncDataLoaded.
    		WhisperSyncWrapper.getInstance().init(this);
    	}
    }
    
    public void _hadleMainMenuTapped(NSNotification n) {
        // Forwards the tap only after a game thread has been stored in g_GLThread.
        if (g_GLThread != null) {
			BFGWrapper.onMainMenuTapped(g_GLThread);
		}
    }
    
    public void handlePurchaseStarted(NSNotification n) {
    }
    public void notification_productinformation(NSNotification n) {
    }
    public void notification_askuser(NSNotification n) {
        // Completes the purchase without asking the user, posted through bfgManager.postRunnable
        // instead of running inside the notification callback.
        bfgManager.postRunnable(new Runnable() {
            @SuppressLint("NewApi")
            public void run() {
                bfgPurchase.sharedInstance().completePurchase(getProductID()); // confirm charge and start electronic delivery	
            }
        });
    }
    
    public void notification_purchase_succeeded(NSNotification n) {
        // Tracks the unlock event only when a subclass supplied an unlock id.
        if (!HASOFFERS_UNLOCK_EVENT_ID.equals("")) {
            int trackResponse = mobileAppTracker.trackAction(HASOFFERS_UNLOCK_EVENT_ID);
            logHasOffersTrackActionState(trackResponse, HASOFFERS_UNLOCK_EVENT_ID);
        }
        
        // The game is told the purchase ended only if the library now reports the configured
        // product as owned.
        if(bfgPurchase.sharedInstance().isPurchased(mProductId))
        {
            GGEGameLib.onBuyEnd(null);
        }
    }
    public void notification_purchase_failed(NSNotification n) {
        // The game is always told the purchase failed; only non-Amazon stores also show the
        // billing-not-supported dialog.
        GGEGameLib.onBuyFailed(null);
        if (!isAmazon) {
            // Should display dialog on Google.
            bfgManager.postRunnable(new Runnable() {
                public void run() {
                    showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                }
            });
        }
    }
    
    public void notification_restore_succeeded(NSNotification n) {
    }
    
    public void notification_restore_failed(NSNotification n) {
    }
    
    public static GameActivity getInstance() {
        return instance;
    }
    
    private void registerScreenBroadcastReceiver() {
        // Listens only for ACTION_USER_PRESENT, which is sent after the user unlocks the device.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        screenStateReceiver = new ScreenStateReceiver();
        this.registerReceiver(screenStateReceiver, filter);
    }

    private void unRegisterScreenBroadcastReceiver() {
        if (screenStateReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered, for example when onPause runs without a resume in between, so the
            // exception is ignored.
            try {
                unregisterReceiver(screenStateReceiver);
            } catch (IllegalArgumentException e) {
                // Receiver not registered.
            }
        }
    }

    public void resumeMusic() {
        // Resumes the library, the view and background-started music outside the normal lifecycle;
        // it does nothing before the view exists.
        if (view != null) {
            // To pause or resume lowdb/promodb.
            resumeBfg();
            view.onResume();
            GGEMediaPlayer.getInstance().playMusicThatWasStartedInBackground();
        }
    }

    public void pauseMusic() {
        if (view != null) {
            view.onPause();
        }
    }
    
    public void saveUserData() {
        if (view != null) {
            view.saveUserData();
        }
    }  
    
    public void onVideoEnd() {
        if (view != null) {
            view.onVideoEnd();
        }
    }
    
    /**
     * To pause or resume lowdb/promodb.
     */
    public void resumeBfg() {
        // Resumes whenever the app is in the background; in the foreground it resumes only when
        // neither a video nor the image viewer is shown. For example, with isVideoPlaying true and
        // the app in the foreground, the call is skipped.
        if (isApplicationInBackground || !(isVideoPlaying || isImageViewerShow)) {
            bfgManager.resume(this.getClass());
        } 
    }

    public void pauseBfg() {
        // Uses the same condition as resumeBfg, so a video or image viewer in the foreground keeps
        // the library from being paused.
        if (isApplicationInBackground || !(isVideoPlaying || isImageViewerShow)) {
            bfgManager.pause(this.getClass());
        }        
    }

    /**
     * To pause or resume lowdb/promodb.
     * @param value
     */
    public void setVideoPlaying(boolean value) {
        // Stored statically, so the value is shared across every instance and other activities.
        isVideoPlaying = value;
    }
    
    /**
     * To pause or resume lowdb/promodb.
     * @param isImageViewerShow
     */
    public void setImageViewerShow(boolean isImageViewerShow) {
        GameActivity.isImageViewerShow = isImageViewerShow;
    }
    
    /**
     * To pause or resume lowdb/promodb.
     * @return
     */
    public boolean isImageViewerShow() {
        return isImageViewerShow;
    }

    public boolean isScreenLocked() {
        // True while the keyguard restricts input, which keeps the resume paths from resuming the
        // view.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }
    
    public boolean isVisible() {
    	return isVisible;
    }

    /**
     * Reads only the top running task. The app counts as in the background when that task's top
     * activity belongs to another package, and as not in the background when there is no instance
     * or the task list is empty.
     */
    private static boolean isApplicationSentToBackground() {
        if (instance == null) {
            return false;
        }

        boolean isInBackground = false;

        ActivityManager am = (ActivityManager) GameActivity.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

        if (!taskInfo.isEmpty()) {
            ComponentName topActivity = taskInfo.get(0).topActivity;

            if (!topActivity.getPackageName().equals(GameActivity.getInstance().getPackageName())) {
                isInBackground = true;
            }
        }

        return isInBackground;
    }

    public static void checkIsApplicationInBackground() {
        // Caches the result in the static flag that onPause, pauseBfg, resumeBfg and other
        // activities read.
        isApplicationInBackground = isApplicationSentToBackground();
    }

    public static boolean isApplicationInBackground() {
        return isApplicationInBackground;
    }

    public static boolean isAmazon() {
        return isAmazon;
    }
    
    public abstract String getSupportedVideoFormat();

    public abstract String getAmazonAchievementPrefix();

    public abstract boolean isGameFull();

    public abstract int getExtFileVersion();

    public abstract long getExtFileSize();

    public abstract String getBase64PublicKey();

    public abstract String getHasOffersUnlockId();

    public abstract String getHasOffersInstallId();

    public abstract boolean isUsingExtensionFiles();
    
    /**
     * Declared for subclasses but not called in this class.
     */
    public abstract String getClassSimpleName();

    public void setVideoBundle(Bundle videoBundle) {
        GameActivity.videoBundle = videoBundle;
    }

    public Bundle getVideoBundle() {
        return videoBundle;
    }
    
    public void saveLastViewedActivity(Class<?> activity) {
    	SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // A null activity stores an empty name, which clears the record; commit writes
        // synchronously.
        e.putString(LAST_VIEWED_ACTIVITY, activity == null ? "" : activity.getSimpleName());
        e.commit();
    }
    
    public void restoreLastViewedActivity() {
    	// Skip when launched from the recent tasks list
    	if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			String className = PreferenceManager.getDefaultSharedPreferences(
					this).getString(LAST_VIEWED_ACTIVITY, "");
			// Reopens the player only when the saved name matches and a player instance still
			// exists. The record is cleared first, so the player is reopened at most once per
			// saved entry.
			if (className
					.equalsIgnoreCase(FullScreenVideoPlayer.class
							.getSimpleName())
					&& FullScreenVideoPlayer.getInstance() != null) {
				saveLastViewedActivity(null);
				Intent intent = new Intent(this, FullScreenVideoPlayer.class);
				startActivity(intent);
			}
    	}
    }
    
    private void initHasOffers() {
        // The tracker is an instance field, so each new activity instance builds its own tracker
        // and tracks the install event again in its onCreate.
        if (mobileAppTracker == null &&!HASOFFERS_MOBILE_AD_ID.equals("") && !HASOFFERS_KEY.equals("")) {
            mobileAppTracker =  new MobileAppTracker(this, HASOFFERS_MOBILE_AD_ID, HASOFFERS_KEY);
            
            if (HASOFFERS_INSTALL_EVENT_ID.equals("")) {
                Log.d(TAG, "HasOffers install event id is empty");
            } else {
                // Enable/disable debug log messaging for the SDK tracker instance.
                mobileAppTracker.setDebugMode(true);
    
                // Event trigger for install event id.
                int trackResponse = mobileAppTracker.trackAction(HASOFFERS_INSTALL_EVENT_ID);
                logHasOffersTrackActionState(trackResponse, HASOFFERS_INSTALL_EVENT_ID);
            }
        }
    }
    
    private void logHasOffersTrackActionState(int trackResponse, String hasOffersId) {
        // A response of 1 is logged as success and every other value as failure.
        switch (trackResponse) {
            case 1:
                // track action successful
                Log.d(TAG, "App state: Success " + hasOffersId);
                break;
            default:
                Log.d(TAG, "App state: Failure " + hasOffersId);
        }
    }
    
    /** Make this application's task foreground again. */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void moveToFront() {
        // Goes through every running task and brings each one whose base activity belongs to this
        // package to the front, together with the home screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
              
            for (int i = 0; i < recentTasks.size(); i++) {
              if (recentTasks.get(i).baseActivity.getPackageName().equals(this.getPackageName())) {
                activityManager.moveTaskToFront(recentTasks.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);              
              }
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // Stored even before the view exists, so the delayed replay in startGame sends the current
        // value.
        mHasFocus = hasFocus;
        
        if(view != null) {
            view.onWindowFocusChanged (hasFocus);
        }
    }
    
    public void restartApplication(){
    	// The toast appears only when the app is in the foreground; the restart is scheduled
    	// either way.
    	checkIsApplicationInBackground(); // We should check if the application is in foreground.
    	if (!isApplicationInBackground()){
    		Toast.makeText(GameActivity.getInstance(), getResources().getString(R.string.restarting_app), Toast.LENGTH_SHORT).show();
    	}
		
        // schedule a relaunch, then exit the process
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()), PendingIntent.FLAG_IMMUTABLE);

        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The relaunch alarm fires 2500 ms from now, and the process exits at 2000 ms, 500 ms
        // earlier, so the alarm relaunches the app after it has exited.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2500, pendingIntent);
        Handler handler = new Handler();
        
        // Exit shortly before the scheduled relaunch.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(2);
            } 
        }, 2000);
    }
    
    public void setKeyValue(String key, boolean value) {
        // These keys live in this activity's own preferences, separate from the default
        // preferences used for LAST_VIEWED_ACTIVITY.
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit(); 
        // commit writes synchronously, and the value persists across launches; INCOMING_CLOUD_DATA
        // keeps whatever was last written until it is changed.
        editor.putBoolean(key, value);
        editor.commit();
    }
    
    public boolean getKeyValue(String key, boolean defaultValue) {
        return getPreferences(MODE_PRIVATE).getBoolean(key, defaultValue);
    }
    
    public void keepScreenOn(boolean isEnabled) {
    	if (isEnabled) {
    		// The isHeld check keeps a single acquire, so one release is enough to drop the lock.
    		if (!mWakeLock.isHeld()) {
    			mWakeLock.acquire();
    		}
    	} else if (view != null){
    		// Release the wake lock with a 2 second delay.
    		view.postDelayed(new Runnable() {
                public void run() {  
                	if (mWakeLock.isHeld()) {
        	        	mWakeLock.release();
        	        }
                }
           }, 2 * 1000);
    	} else {
    		if (mWakeLock.isHeld()) {
	        	mWakeLock.release();
	        }
    	}
    }
}
