/*
 * A regional part (billing, Korean stores) that JPPlatform starts with the root activity. The
 * lifecycle methods a plugin also has (onCreate/onStart/onResume/onPause/onStop/onRestart/onDestroy)
 * are looked up by reflection, so only initialize is declared here.
 */
package com.ralnevan.android;

import android.app.Activity;

public interface PlatformPlugin {
    void initialize(Activity activity);
}
