// Stand-in for Amazon GameCircle's games client: reads the Whispersync files and answers ready (online) or not ready on the main thread.
package com.amazon.ags.api;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.whispersync.WhispersyncClient;

import java.util.EnumSet;

public class AmazonGamesClient {
    private static final String TAG = "AmazonGamesClient";
    private static WhispersyncClient sWhispersyncClient;
    private final AchievementsClient mAchievementsClient = new AchievementsClient();

    /**
     * The Whispersync data is read at once. The answer is posted on the main thread: not ready
     * without an active network, else ready, then the cloud data that differs from the local data.
     */
    public static void initialize(Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
        Log.d(TAG, "initialize " + features);
        final WhispersyncClient whispersync = new WhispersyncClient(activity.getFilesDir());
        sWhispersyncClient = whispersync;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        final boolean online = info != null && info.isConnected();
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (!online) {
                callback.onServiceNotReady(AmazonGamesStatus.CANNOT_INITIALIZE);
                return;
            }
            callback.onServiceReady(new AmazonGamesClient());
            handler.post(whispersync::announceNewCloudData);
        });
    }

    /** Null before initialize and after release. */
    public static WhispersyncClient getWhispersyncClient() {
        return sWhispersyncClient;
    }

    public AchievementsClient getAchievementsClient() {
        return mAchievementsClient;
    }

    public static void release() {
        Log.d(TAG, "release");
        sWhispersyncClient = null;
    }
}
