package com.pelvotia.gamelib;

import android.app.Activity;
import android.os.Bundle;

import com.bigfishgames.bfglib.bfgManager;

/**
 * Shows the watermark while the bfg SDK's more-games screen opens, and closes when the user comes
 * back from it.
 */
public class WatermarkActivity extends Activity {

    private boolean mLeft = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watermark_layout);
        bfgManager.showMoreGames(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLeft = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mLeft) {
            finish();
        }
    }
}
