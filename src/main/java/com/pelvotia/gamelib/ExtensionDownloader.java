package com.pelvotia.gamelib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.licensing.LicenseChecker;

import java.io.File;
import java.io.IOException;

/**
 * Looks for the main expansion file main.&lt;version&gt;.&lt;package&gt;.obb in the OBB folder.
 * Found with the expected size: it becomes GameActivity.mMainExpansionFile and the game starts.
 * Missing: the download would come from Google Play, which first asks the licence server; a
 * refusal is shown, and cancel closes the game.
 */
public class ExtensionDownloader extends Activity {
    private static final String TAG = "ExtensionDownloader";

    private TextView mStatusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String path = getObbDir() + "/main." + GameActivity.mExtFileVersion + "." + getPackageName() + ".obb";
        File file = new File(path);
        if (file.exists() && file.length() == GameActivity.mExtFileSize) {
            try {
                GameActivity.mMainExpansionFile = new ZipResourceFile(path);
                GameActivity.IS_EXTENSION_DOWNLOADED = true;
                GameActivity.NEED_TO_START_GAME = true;
                finish();
                return;
            } catch (IOException e) {
                // An unreadable file counts as not found.
                Log.e(TAG, "Cannot open expansion file " + path + ": " + e.getMessage());
            }
        }

        setContentView(R.layout.downloader_layout);
        mStatusText = (TextView) findViewById(R.id.statusText);

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GameActivity.FORCED_CLOSE = true;
                finish();
            }
        });

        new LicenseChecker(GameActivity.BASE64_PUBLIC_KEY).checkAccess(new LicenseChecker.Callback() {
            public void dontAllow(int reason) {
                Log.d(TAG, "Licence refused: " + reason);
                mStatusText.setText(R.string.state_failed_unlicensed);
            }
        });
    }
}
