package com.pelvotia.gamelib;

/**
 * The launcher: the per-game values that GameActivity.initVariables() reads. The game is full and
 * has no expansion files, so the start reaches the game from the APK's own assets.
 */
public class MainActivity extends GameActivity {

    @Override
    public String getSupportedVideoFormat() {
        return VIDEO_FORMAT_MP4;
    }

    @Override
    public String getAmazonAchievementPrefix() {
        return "YOUR_ACHIEVEMENT_PREFIX";
    }

    @Override
    public boolean isGameFull() {
        return true;
    }

    @Override
    public int getExtFileVersion() {
        return 1;
    }

    @Override
    public long getExtFileSize() {
        return 0L;
    }

    @Override
    public String getBase64PublicKey() {
        return "YOUR_BASE64_PUBLIC_KEY";
    }

    @Override
    public String getHasOffersUnlockId() {
        return "YOUR_HASOFFERS_UNLOCK_EVENT_ID";
    }

    @Override
    public String getHasOffersInstallId() {
        return "YOUR_HASOFFERS_INSTALL_EVENT_ID";
    }

    @Override
    public boolean isUsingExtensionFiles() {
        return false;
    }

    @Override
    public String getClassSimpleName() {
        return getClass().getSimpleName();
    }
}
