// Stand-in for Amazon GameCircle's synced string: the local value, and the cloud value while the two are in conflict.
package com.amazon.ags.api.whispersync.model;

public class SyncableDeveloperString {
    private String mValue;
    private String mCloudValue;
    private boolean mInConflict;

    public String getValue() {
        return mValue;
    }

    /** Null clears the value. */
    public void setValue(String value) {
        mValue = value;
    }

    /** The cloud value while in conflict, else the value. */
    public String getCloudValue() {
        return mInConflict ? mCloudValue : mValue;
    }

    public boolean inConflict() {
        return mInConflict;
    }

    public void markAsResolved() {
        mInConflict = false;
        mCloudValue = null;
    }

    /** Used by the stand-in's client when the cloud file holds another value. */
    public void setCloudValue(String cloudValue) {
        mCloudValue = cloudValue;
        mInConflict = true;
    }
}
