package com.pelvotia.gamelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for ACTION_USER_PRESENT by GameActivity and FullScreenVideoPlayer while they are
 * resumed. Both skip resuming while the screen is locked; on unlock this resumes what was skipped:
 * the full-screen video while its player is open, otherwise the game.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            // The player that is open and not finishing is the one on screen; a finished player
            // stays as the last instance, so isFinishing tells it apart.
            FullScreenVideoPlayer player = FullScreenVideoPlayer.getInstance();
            if (player != null && !player.isFinishing()) {
                player.resumeVideo();
            } else if (GameActivity.getInstance() != null) {
                GameActivity.getInstance().resumeMusic();
            }
        }
    }
}
