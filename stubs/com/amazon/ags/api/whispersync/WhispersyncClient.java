// Stand-in for Amazon GameCircle's Whispersync client: the cloud and the last synced local data are JSON files in the files folder.
package com.amazon.ags.api.whispersync;

import android.util.Log;

import com.amazon.ags.api.whispersync.model.SyncableDeveloperString;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.function.BiConsumer;

/**
 * Both files hold {mapKey: {key: value}}: "whispersync_cloud.json" is the cloud, and
 * "whispersync_local.json" what this device synced last. A run can present another device's
 * progress by writing the cloud file before the start.
 */
public class WhispersyncClient {
    private static final String TAG = "WhispersyncClient";
    private final File mCloudFile;
    private final File mLocalFile;
    private final GameDataMap mGameData = new GameDataMap();
    private WhispersyncEventListener mListener;
    private boolean mNewCloudData;

    /** The data holds the local values; a cloud value that differs from one is in conflict. */
    public WhispersyncClient(File filesDir) {
        mCloudFile = new File(filesDir, "whispersync_cloud.json");
        mLocalFile = new File(filesDir, "whispersync_local.json");
        try {
            eachValue(mLocalFile, SyncableDeveloperString::setValue);
            eachValue(mCloudFile, (string, cloudValue) -> {
                if (!cloudValue.equals(string.getValue())) {
                    string.setCloudValue(cloudValue);
                    mNewCloudData = true;
                }
            });
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void setWhispersyncEventListener(WhispersyncEventListener listener) {
        mListener = listener;
    }

    public GameDataMap getGameData() {
        return mGameData;
    }

    /** Uploads: both files get the local values (a null value is left out). */
    public void flush() {
        Log.d(TAG, "flush");
        try {
            JSONObject data = new JSONObject();
            for (String mapKey : mGameData.getMapKeys()) {
                GameDataMap map = mGameData.getMap(mapKey);
                JSONObject values = new JSONObject();
                for (String key : map.getDeveloperStringKeys()) {
                    String value = map.getDeveloperString(key).getValue();
                    if (value != null)
                        values.put(key, value);
                }
                data.put(mapKey, values);
            }
            byte[] bytes = data.toString().getBytes(StandardCharsets.UTF_8);
            Files.write(mCloudFile.toPath(), bytes);
            Files.write(mLocalFile.toPath(), bytes);
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
        mListener.onDataUploadedToCloud();
    }

    /** Used by the stand-in's games client once the service is ready. */
    public void announceNewCloudData() {
        if (mNewCloudData) {
            Log.d(TAG, "onNewCloudData");
            mListener.onNewCloudData();
        }
    }

    /** Hands each string of a {mapKey: {key: value}} file, with its value there, to the action. */
    private void eachValue(File file, BiConsumer<SyncableDeveloperString, String> action) throws IOException, JSONException {
        if (!file.exists())
            return;
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (Iterator<String> maps = data.keys(); maps.hasNext(); ) {
            String mapKey = maps.next();
            JSONObject values = data.getJSONObject(mapKey);
            GameDataMap map = mGameData.getMap(mapKey);
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                action.accept(map.getDeveloperString(key), values.getString(key));
            }
        }
    }
}
