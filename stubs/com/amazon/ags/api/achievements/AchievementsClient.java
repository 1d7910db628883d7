// Stand-in for Amazon GameCircle's achievements client: records each unlock's progress and logs the overlay request.
package com.amazon.ags.api.achievements;

import android.util.Log;

import com.amazon.ags.api.AGResponseHandle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AchievementsClient {
    private static final String TAG = "AchievementsClient";
    /** Achievement id to percent; the render thread and the main thread both report. */
    final Map<String, Float> mProgress = new ConcurrentHashMap<>();

    public AGResponseHandle<UpdateProgressResponse> updateProgress(String id, float percent) {
        Log.d(TAG, "updateProgress " + id + " " + percent);
        mProgress.put(id, percent);
        return new AGResponseHandle<>(new UpdateProgressResponse(null));
    }

    public void showAchievementsOverlay() {
        Log.d(TAG, "showAchievementsOverlay");
    }
}
