// Stand-in for the Big Fish SDK's settings: string values from the bfg_settings.json asset, read
// once through the activity given to bfgManager.
package com.bigfishgames.bfglib;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class bfgSettings {
    private static final String SETTINGS_FILE = "bfg_settings.json";
    private static JSONObject sSettings;

    public static String getString(String key, String def) {
        if (sSettings == null) {
            sSettings = load();
        }
        return sSettings.optString(key, def);
    }

    private static JSONObject load() {
        try {
            InputStream in = bfgManager.activity().getAssets().open(SETTINGS_FILE);
            try {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("cannot read " + SETTINGS_FILE, e);
        } catch (JSONException e) {
            throw new RuntimeException("cannot parse " + SETTINGS_FILE, e);
        }
    }
}
