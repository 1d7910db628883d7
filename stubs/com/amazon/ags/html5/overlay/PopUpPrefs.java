// Stand-in for Amazon GameCircle's pop-up preferences: disabling the pop-ups is logged.
package com.amazon.ags.html5.overlay;

import android.util.Log;

public enum PopUpPrefs {
    INSTANCE;

    public void disable() {
        Log.d("PopUpPrefs", "disable");
    }
}
