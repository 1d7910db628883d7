package com.pelvotia.gamelib;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the wallpaper named by the "imageName" extra (e.g. "wallpapers/sky.jpg") full screen, read
 * from the main expansion file or the assets by the same rule as androidSaveWallPaper. A tap or
 * back closes it.
 */
public class ImageViewer extends Activity implements View.OnClickListener {
    private static final String TAG = "ImageViewer";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String imageName = getIntent().getStringExtra("imageName");

        ImageView imageView = new ImageView(this);
        imageView.setOnClickListener(this);

        InputStream in = null;
        try {
            if (GameActivity.USE_EXTENSION_FILES && GameActivity.mMainExpansionFile != null) {
                AssetFileDescriptor afd = GameActivity.mMainExpansionFile.getAssetFileDescriptor(imageName);
                if (afd != null)
                    in = afd.createInputStream();
            } else {
                in = getAssets().open(imageName);
            }
            if (in != null)
                imageView.setImageBitmap(BitmapFactory.decodeStream(in));
            else
                Log.e(TAG, "Image not found: " + imageName);
        } catch (IOException e) {
            Log.e(TAG, "Failed to load image " + imageName + ": " + e.getMessage());
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) { }
            }
        }

        setContentView(imageView);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * Back and a tap both end here, so closing always clears the viewer flag.
     */
    @Override
    public void finish() {
        super.finish();
        if (GameActivity.getInstance() != null) {
            GameActivity.getInstance().setImageViewerShow(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Like VideoPlayer: the game is saved and paused only when the whole app has gone to the
        // background.
        if (GameActivity.getInstance() != null) {
            GameActivity.checkIsApplicationInBackground();
            if (GameActivity.isApplicationInBackground()) {
                GameActivity.getInstance().saveUserData();
                GameActivity.getInstance().pauseBfg();
            }
        }
    }
}
