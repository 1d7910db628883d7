// Stand-in for Amazon GameCircle's Whispersync listener: told of new cloud data and of finished uploads.
package com.amazon.ags.api.whispersync;

public abstract class WhispersyncEventListener {
    public void onNewCloudData() {
    }

    public void onDataUploadedToCloud() {
    }
}
