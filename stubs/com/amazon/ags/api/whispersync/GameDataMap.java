// Stand-in for Amazon GameCircle's Whispersync data map: the root holds named maps, a map holds named strings.
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.whispersync.model.SyncableDeveloperString;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class GameDataMap {
    private final Map<String, GameDataMap> mMaps = new LinkedHashMap<>();
    private final Map<String, SyncableDeveloperString> mStrings = new LinkedHashMap<>();

    public Set<String> getMapKeys() {
        return mMaps.keySet();
    }

    /** Created on first use. */
    public GameDataMap getMap(String key) {
        return mMaps.computeIfAbsent(key, k -> new GameDataMap());
    }

    /** Created on first use, with no value. */
    public SyncableDeveloperString getDeveloperString(String key) {
        return mStrings.computeIfAbsent(key, k -> new SyncableDeveloperString());
    }

    public Set<String> getDeveloperStringKeys() {
        return mStrings.keySet();
    }
}
