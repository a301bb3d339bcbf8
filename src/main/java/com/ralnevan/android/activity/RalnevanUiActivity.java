package com.ralnevan.android.activity;

import android.app.Activity;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.analytics.AnalyticsManager;
import com.ralnevan.android.utils.Logger;

/**
 * <p>RalnevanUiActivity</p>
 * <p>Base activity that registers itself with ActivityStorage while it is in the foreground.</p>
 */
public class RalnevanUiActivity extends Activity {

    /**
     * Registers this activity in ActivityStorage and refreshes analytics.
     *
     * Lifecycle Method: onResume
     */
    @Override
    protected void onResume() {
        Logger.info("RalnevanUiActivity", "onResume()");

        super.onResume();

        if (ActivityStorage.getInstance() == null) {
            Logger.warn("RalnevanUiActivity",
                    "Ralnevan system is not initialized.");
        }
        else {
            ActivityStorage.getInstance().setActivity(this);
        }

        if (AnalyticsManager.getInstance() != null) {
            AnalyticsManager.getInstance().startSession();
        }
    }

    /**
     * Clears the activity registered in ActivityStorage.
     *
     * Lifecycle Method: onPause
     */
    @Override
    protected void onPause() {
        Logger.info("RalnevanUiActivity", "onPause()");

        super.onPause();

        if (ActivityStorage.getInstance() == null) {
            Logger.warn("RalnevanUiActivity",
                    "Ralnevan system is not initialized.");
        }
        else {
            ActivityStorage.getInstance().setActivity(null);
        }

    }

}
