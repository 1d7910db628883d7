/*
 * Keeps game data as per-slot string maps, mirrors them into Amazon GameCircle Whispersync, and
 * reports achievements. init reads persisted flags, creates slot 0, starts the games client and
 * copies the cloud maps into the slots. Setters change only the current slot in memory, and
 * saveData copies that slot into its cloud map under OBJ_LOCK. Cloud events either resolve
 * conflicts directly or first ask the user; choosing cloud data during a running game flushes and
 * restarts the app. Achievements earned while no client is ready are queued in a reserved cloud
 * map and uploaded one second after the service becomes ready.
 */
package com.pelvotia.gamelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.whispersync.GameDataMap;
import com.amazon.ags.api.whispersync.WhispersyncEventListener;
import com.amazon.ags.api.whispersync.model.SyncableDeveloperString;
import com.amazon.ags.html5.overlay.PopUpPrefs;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Single shared instance; GameCircle calls onServiceReady or onServiceNotReady on it after init
 * starts the client.
 */
public class WhisperSyncWrapper implements AmazonGamesCallback
{
	/**
	 * Persisted flag. The event listeners set it to true when cloud data arrives, and init,
	 * onServiceNotReady and a resolve that does not restart set it back to false.
	 */
	public static final String INCOMING_CLOUD_DATA = "INCOMING_CLOUD_DATA";
	private static final String TAG = "WhisperSyncWrapper";
	private final static WhisperSyncWrapper instance = new WhisperSyncWrapper();
	/**
	 * Guards the loops over mGameDataMap in saveData, resolveConflicts and
	 * uploadUncheckedAchievements.
	 */
	private static final Object OBJ_LOCK = new Object();
	
	/**
	 * Keyed by slot id, such as "User_0", plus any key found in the cloud data.
	 */
	private Map<String, Slot> mSlots;
	private String mCurrentSlot;
	private GameDataMap mGameDataMap;
	private Activity mActivity;
	private AmazonGamesClient mAmazonGamesClient;
	/**
	 * Read from persistent storage with a default of true, so a fresh install takes cloud data
	 * without asking.
	 */
	private boolean isFirstStart;
	private AlertDialog mDlg;
	/**
	 * The no-argument Handler is bound to the looper of the thread that creates the singleton.
	 */
	private Handler mHandler = new Handler();

	public static final String AMZN_ACHIEV_KEY = "User_amzn_achievements";
	private final String mGlobalProgressBtnText = "Use global progress";
	private final String mLocalProgressBtnText = "Use local progress";
	private final String mInfoBtnText = "Info";
	
	private static final byte STATE_UNDEFINED = -1;
	private static final byte STATE_USE_LOCAL_DATA = 0;
	private static final byte STATE_USE_GLOBAL_DATA = 1;
	private static final String IS_FIRST_START = "IS_FIRST_START";
	/**
	 * Static choice, set once by the first start or by the dialog. After that every cloud event
	 * resolves with local values and no prompt.
	 */
	private static byte mState = STATE_UNDEFINED;
	
	private class Slot
	{
		private String mSlotId;
		private Map<String, String> mObjMap;
		public Slot(String id)
		{
			mSlotId = id;
			mObjMap = new HashMap<String, String>();
		}
		
		public void clear()
		{
			mObjMap.clear();
		}
		
		/**
		 * Two slots are equal when their ids match; their stored values are not compared.
		 */
		@Override
		public boolean equals (Object o)
		{
			if(o instanceof Slot)
				return((Slot) o).mSlotId.equals(mSlotId);
			return false;
		}
	}
	
	public static WhisperSyncWrapper getInstance()
	{
		return instance;
	}
	
	/**
	 * Runs only once, because mActivity is non-null afterwards. mSlots must exist before
	 * setCurrentSlot(0). The saveData call inside setCurrentSlot does nothing here because
	 * mGameDataMap is still null.
	 */
	public void init(Activity activity)
	{
		if(mActivity == null)
		{
			isFirstStart = GameActivity.getInstance().getKeyValue(IS_FIRST_START, true);
			GameActivity.getInstance().setKeyValue(INCOMING_CLOUD_DATA, false);
			mSlots = new HashMap<String, WhisperSyncWrapper.Slot>();
			setCurrentSlot(0);
			mActivity = activity;
			Log.d(TAG, "Calling AmazonGamesClient initialize");
			EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet.of(
					AmazonGamesFeature.Whispersync,
					AmazonGamesFeature.Achievements);
			// Starts the client with Whispersync and achievements enabled; readiness is reported
			// later through the callbacks below.
			AmazonGamesClient.initialize(activity, this, myGameFeatures);
			initWhisperSync();
		}
	}
	
	private void initWhisperSync()
	{
		Log.d(TAG, "Calling WhispersyncClient initialize");
		// Both callbacks share the same logic. Once a state is chosen, local values win. Otherwise
		// the incoming flag is set, and then either cloud data is taken on first start or the user
		// is asked.
		AmazonGamesClient.getWhispersyncClient().setWhispersyncEventListener(new WhispersyncEventListener()
		{
			
			@Override
			public void onNewCloudData()
			{
				if(mState != STATE_UNDEFINED) {
					resolveConflicts(false, true);
				} else {
					GameActivity.getInstance().setKeyValue(INCOMING_CLOUD_DATA, true);
					if(isFirstStart) {
						mState = STATE_USE_GLOBAL_DATA;
						resolveConflicts(true, true);
						GameActivity.getInstance().setKeyValue(IS_FIRST_START, false);
					} else {
						showChooseDialog();
					}
				}
			}
			
			@Override
			public void onDataUploadedToCloud()
			{
				if(mState != STATE_UNDEFINED) {
					resolveConflicts(false, true);
				} else {
					GameActivity.getInstance().setKeyValue(INCOMING_CLOUD_DATA, true);
					if(isFirstStart) {
						mState = STATE_USE_GLOBAL_DATA;
						resolveConflicts(true, true);
						GameActivity.getInstance().setKeyValue(IS_FIRST_START, false);
					} else {
						showChooseDialog();
					}
				}
			}
		});
		// Fetched only once and reused by every later method.
		if (mGameDataMap == null)
			mGameDataMap = AmazonGamesClient.getWhispersyncClient()
					.getGameData();
		
		Slot tmpSlot = null;
		GameDataMap tmpMap = null;
		Set<String> mapKeys = mGameDataMap.getMapKeys();
		// Fills each slot from its cloud map, creating the slot when needed; a cloud value
		// overwrites any in-memory value with the same key.
		for(String sMapKey: mapKeys) {
			tmpMap = mGameDataMap.getMap(sMapKey);
			if(!mSlots.containsKey(sMapKey)) {
				mSlots.put(sMapKey, new Slot(sMapKey));
			}
			tmpSlot = mSlots.get(sMapKey);
			for (String key : tmpMap.getDeveloperStringKeys())
				tmpSlot.mObjMap.put(key, tmpMap.getDeveloperString(key).getValue());
		}
		Log.d(TAG, "WhispersyncClient initialize complete");
	}

	public void release()
	{
		AmazonGamesClient.release();
	}

	@Override
	public void onServiceNotReady(AmazonGamesStatus status)
	{
		Log.d(TAG, "GameCircle not ready "+status);
		GameActivity.getInstance().setKeyValue(INCOMING_CLOUD_DATA, false);
		// Posts the same "loaded" notification as a finished resolve, so waiting code can go on
		// with local data.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("whispersyncDataLoaded", null), 0L);
	}

	@Override
	public void onServiceReady(AmazonGamesClient client)
	{
		Log.d(TAG, "GameCircle ready");
		mAmazonGamesClient = client;
		// Pending achievements are uploaded one second after readiness, on the handler's thread.
		mHandler.postDelayed(new Runnable()
		{
			
			@Override
			public void run()
			{
				uploadUncheckedAchievements();
			}
		}, 1000);
		PopUpPrefs.INSTANCE.disable();
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("whispersyncInitComplete", null), 0L);
	}

	/**
	 * Saves the outgoing slot before switching. For example, setCurrentSlot(2) selects "User_2"
	 * and creates an empty slot if none exists.
	 */
	public void setCurrentSlot(int slot)
	{
		saveData();
		mCurrentSlot = "User_" + slot;
		if(!mSlots.containsKey(mCurrentSlot)) {
			mSlots.put(mCurrentSlot, new Slot(mCurrentSlot));
		}
	}

	public void updateCRC32()
	{
		;
	}

	/**
	 * The typed getters all return the raw stored string, or null when the key is absent, so
	 * callers must parse it; booleans come back as "1" or "0".
	 */
	public String getStringData(String stringKey)
	{
		return mSlots.containsKey(mCurrentSlot) ? mSlots.get(mCurrentSlot).mObjMap.get(stringKey) : null;
	}

	public String getIntData(String stringKey)
	{
		return mSlots.containsKey(mCurrentSlot) ? mSlots.get(mCurrentSlot).mObjMap.get(stringKey) : null;
	}

	public String getDoubleData(String stringKey)
	{
		return mSlots.containsKey(mCurrentSlot) ? mSlots.get(mCurrentSlot).mObjMap.get(stringKey) : null;
	}

	public String getBoolData(String stringKey)
	{
		return mSlots.containsKey(mCurrentSlot) ? mSlots.get(mCurrentSlot).mObjMap.get(stringKey) : null;
	}

	/**
	 * The setters assume init has run and the current slot exists; setCurrentSlot makes sure of
	 * the latter.
	 */
	public void setStringData(String stringKey, String stringValue)
	{
		mSlots.get(mCurrentSlot).mObjMap.put(stringKey, stringValue);
	}

	public void setIntData(String stringKey, int intValue)
	{
		mSlots.get(mCurrentSlot).mObjMap.put(stringKey, Integer.toString(intValue));
	}

	public void setDoubleData(String stringKey, double doubleValue)
	{
		mSlots.get(mCurrentSlot).mObjMap.put(stringKey, Double.toString(doubleValue));
	}

	public void setBoolData(String stringKey, boolean boolValue)
	{
		mSlots.get(mCurrentSlot).mObjMap.put(stringKey, boolValue?"1":"0");
	}

	/**
	 * Copies the current slot into its cloud map. Nothing is written until initWhisperSync has set
	 * mGameDataMap, or when getMap returns null.
	 */
	public void saveData()
	{
		if (mGameDataMap != null)
		{
			Log.d(TAG, "saveData: current slot = " + mCurrentSlot);
			synchronized (OBJ_LOCK)
			{
				GameDataMap tmpMap = mGameDataMap.getMap(mCurrentSlot);
				if (tmpMap != null)
				{
					int size = 0;
					if(mSlots.containsKey(mCurrentSlot))
						size = mSlots.get(mCurrentSlot).mObjMap.size();
					// An empty or missing local slot nulls every cloud string in that map.
					if (size == 0)
					{
						for (String key : tmpMap.getDeveloperStringKeys())
						{
							tmpMap.getDeveloperString(key).setValue(null);
						}
					} else
					{
						// With fewer than ten local values, cloud strings missing from the slot are
						// nulled; every local value is then written, new keys included.
						if (size < 10)
						{
							// For local keys {a, b} and cloud keys {a, c}, c is set to null, then
							// a and b are written. With ten or more local values, c would be kept.
							Set<String> keys = mSlots.get(mCurrentSlot).mObjMap.keySet();
							for (String key : tmpMap.getDeveloperStringKeys())
							{
								if (!keys.contains(key))
								{
									tmpMap.getDeveloperString(key).setValue(null);
								}
							}
						}
						for (Map.Entry<String, String> entry : mSlots.get(mCurrentSlot).mObjMap.entrySet())
						{
							tmpMap.getDeveloperString(entry.getKey()).setValue(entry.getValue());
						}
					}
				}
			}
		}
	}

	/**
	 * Empties only the in-memory slot; the cloud copy is nulled at the next saveData.
	 */
	public void clearData()
	{
		if(mSlots.containsKey(mCurrentSlot))
			mSlots.get(mCurrentSlot).clear();
	}

	/**
	 * For every cloud map except the achievements one, each key is set to either the cloud value
	 * or the local value. Any conflict is then marked resolved, and the value is mirrored into the
	 * slot. Keys that exist only locally are left untouched. When local is chosen and the slot
	 * lacks a key, null is written to both sides.
	 */
	public void resolveConflicts(boolean useCloudVersion, boolean notify)
	{
		Log.d(TAG, "resolveConflicts: usecloudversion = " + useCloudVersion);
		Slot tmpSlot = null;
		GameDataMap tmpMap = null;
		boolean isConflict = false;
		SyncableDeveloperString tmpVal = null;
		// The progress dialog is shown only when the app will restart below, so it is never
		// dismissed here.
		if(GameActivity.IS_GAME_STARTED && useCloudVersion && !isFirstStart)
		{
			ProgressDialog.show(mActivity, "Please wait", "Applying changes. Application will be restarted...");
		}
		synchronized (OBJ_LOCK)
		{
			Set<String> mapKeys = mGameDataMap.getMapKeys();
			for (String mapKey : mapKeys)
			{
				if(mapKey.equals(AMZN_ACHIEV_KEY))
				{
					continue;
				}
				tmpMap = mGameDataMap.getMap(mapKey);
				if(!mSlots.containsKey(mapKey)) {
					mSlots.put(mapKey, new Slot(mapKey));
				}
				tmpSlot = mSlots.get(mapKey);
				for (String key : tmpMap.getDeveloperStringKeys())
				{
					tmpVal = tmpMap.getDeveloperString(key);
					isConflict = tmpVal.inConflict();
					String value = null;
					if(useCloudVersion)
					{
						value = tmpVal.getCloudValue();
					}else
					{
						value = tmpSlot.mObjMap.get(key);
					}
					tmpVal.setValue(value);
					if(isConflict)
					{
						tmpVal.markAsResolved();
					}
					tmpSlot.mObjMap.put(key, value);
				}
			}
			// Same test as above: cloud data chosen while the game is running is flushed, and then
			// the app restarts to reload it.
			if(GameActivity.IS_GAME_STARTED && useCloudVersion && !isFirstStart) {
				flush();
				GameActivity.getInstance().restartApplication();
			} else {
				// In every other case, first start ends, the incoming flag clears, and listeners
				// can be told that data is loaded.
				isFirstStart = false;
				GameActivity.getInstance().setKeyValue(INCOMING_CLOUD_DATA, false);
				if(notify)
					NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("whispersyncDataLoaded", null), 0L);
			}
		}
	}
	
	/**
	 * Called from whichever dialog button means global on this platform version; clears mDlg so a
	 * later event can show the dialog again.
	 */
	private void onUseGlobalProgress() {
		mState = STATE_USE_GLOBAL_DATA;
		resolveConflicts(true, true);
		if(mDlg != null)
			mDlg.dismiss();
		mDlg = null;
	}

	/**
	 * The null check on mDlg keeps at most one choice dialog open.
	 */
	private void showChooseDialog()
	{
		if(mDlg == null) {
			final boolean isNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			// Not cancelable, so the user must choose global or local progress.
			builder.setCancelable(false);
			builder.setTitle("There is a difference between your local and global progress of the game.");
			// Positive and negative buttons swap roles depending on the platform version
			builder.setPositiveButton(isNewApi?mInfoBtnText:mGlobalProgressBtnText, null);
			// Neutral keeps its default dismiss behavior, unlike the other two buttons.
			builder.setNeutralButton(mLocalProgressBtnText, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					mState = STATE_USE_LOCAL_DATA;
					resolveConflicts(false, true);
					mDlg = null;
				}
			});
			builder.setNegativeButton(isNewApi?mGlobalProgressBtnText:mInfoBtnText, null);
			mDlg = builder.create();
			mDlg.show();
			
			// Click listeners are attached after show(), because getButton returns null before
			// that. Replacing the view listener also stops the automatic dismiss, so Info leaves
			// the choice dialog open.
			// On newer platforms the negative button means global progress, and on older ones it
			// shows Info. The positive button below is the reverse.
			mDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if(isNewApi) {
						onUseGlobalProgress();
					} else {
						AlertDialog.Builder dlg = new AlertDialog.Builder(mActivity);
						dlg.setTitle("Information");
						dlg.setMessage("This game supports Whispersync."
								+ "\nWhispersync allows you to synchronize your progress of the game across devices so that you play the game right where you left off."
								+ "\nCAUTION: After accepting one of the options (global or local) the global progress will be overrided by local one after you start gameplay.");
						dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
						dlg.show();
					}
				}
			});
	
			mDlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
			{
	
				@Override
				public void onClick(View v)
				{
					if(!isNewApi) {
						onUseGlobalProgress();
					} else {
						AlertDialog.Builder dlg = new AlertDialog.Builder(mActivity);
						dlg.setTitle("Information");
						dlg.setMessage("This game supports Whispersync."
								+ "\nWhispersync allows you to synchronize your progress of the game across devices so that you play the game right where you left off."
								+ "\nCAUTION: After accepting one of the options (global or local) the global progress will be overrided by local one after you start gameplay.");
						dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
						dlg.show();
					}
				}
			});
		}
	}
	/**
	 * Pushes pending Whispersync changes; it is skipped when no Whispersync client is returned.
	 */
	public void flush()
	{
		if(AmazonGamesClient.getWhispersyncClient() != null)
			AmazonGamesClient.getWhispersyncClient().flush();
	}
	
	/**
	 * With a ready client, the achievement is reported at 100 percent. Otherwise "1" is stored
	 * under its id in the achievements map, for uploadUncheckedAchievements to send later.
	 */
	public void updateAchievementProgress(String achievId)
	{
		if(mAmazonGamesClient != null)
		{
			Log.d(TAG, "ID: " + achievId);
			AchievementsClient acClient = mAmazonGamesClient.getAchievementsClient();
			AGResponseHandle<UpdateProgressResponse> handle = acClient.updateProgress(achievId, 100.0f);
			handle.setCallback(new AGResponseCallback<UpdateProgressResponse>()
			{
				
				@Override
				public void onComplete(UpdateProgressResponse result)
				{
					if(result.isError())
					{
						Log.d(TAG, "Error "+result.getError().name());
					}
				}
			});
		}else 
		{
			if(mGameDataMap != null)
			{
				GameDataMap tmpMap = mGameDataMap.getMap(AMZN_ACHIEV_KEY);
				if(tmpMap != null)
				{
					tmpMap.getDeveloperString(achievId).setValue("1");
				}
			}
		}
	}
	
	/**
	 * Sends each achievement stored as "1"; a successful reply sets it to null so it is not sent
	 * again, and an error leaves it queued.
	 */
	private void uploadUncheckedAchievements()
	{
		if(mGameDataMap != null && mAmazonGamesClient != null)
		{
			synchronized (OBJ_LOCK)
			{
				final GameDataMap tmpMap = mGameDataMap.getMap(AMZN_ACHIEV_KEY);
				if(tmpMap != null)
				{
					AchievementsClient acClient = mAmazonGamesClient.getAchievementsClient();
					for(final String key: tmpMap.getDeveloperStringKeys())
					{
						final SyncableDeveloperString dStr = tmpMap.getDeveloperString(key);
						if(dStr != null)
						{
							if(dStr.getValue() != null && dStr.getValue().equals("1"))
							{
								AGResponseHandle<UpdateProgressResponse> handle = acClient.updateProgress(key, 100.0f);
								handle.setCallback(new AGResponseCallback<UpdateProgressResponse>()
								{
									
									@Override
									public void onComplete(UpdateProgressResponse result)
									{
										if(result.isError())
										{
											Log.d(TAG, "Error "+result.getError().name());
										}else
										{
											dStr.setValue(null);
										}
									}
								});
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Without a client, the toast is posted through mHandler to run on the handler's thread.
	 */
	public void showAchievementsOverlay()
	{
		if(mAmazonGamesClient != null)
		{
			AchievementsClient acClient = mAmazonGamesClient.getAchievementsClient();
			acClient.showAchievementsOverlay();
		}else
		{
			mHandler.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					Toast.makeText(mActivity, "GameCircle Client is not available. Achievements will not displayed.", Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
}
