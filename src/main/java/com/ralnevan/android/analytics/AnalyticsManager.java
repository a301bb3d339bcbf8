/*
 * Keeps a session heartbeat. A looper-bound task builds a plain EventBase and reports it through
 * EventReporter every 30 seconds while any app screen is showing. start creates the single manager
 * once. On API 14 and later it also registers an activity tracker, whose resumed count feeds that
 * visibility check. The heartbeat stops itself once nothing is visible, and flush forwards to the
 * reporter's batch sender. startSession starts the heartbeat; pauseSession flushes the batch and
 * stops it.
 */
package com.ralnevan.android.analytics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

public final class AnalyticsManager {
    private static AnalyticsManager instance = null;
    
    private ActivityTracker activityTracker = null;
    private Heartbeat heartbeat = null;
    
    private AnalyticsManager() {
        this.heartbeat = new Heartbeat();
        
        // Activity lifecycle callbacks exist from API 14. On older devices activityTracker stays
        // null, and only ActivityStorage decides visibility.
        if(android.os.Build.VERSION.SDK_INT >= 14) {
            this.activityTracker = new ActivityTracker();
        }
    }
    
    public static void start(Activity activity) {
        if (instance == null) {
            Logger.info("HeartbeatController", "Initializing..");
            instance = new AnalyticsManager();
        }
        else {
            Logger.verbose("HeartbeatController", "Instance already exists.");
        }
        
        AnalyticsManager m = instance;
        
        // if Activity Lifecycle Callback supported and this is an Activity
        if(m.activityTracker != null && activity != null) {
            // Unregistering first means a repeated start does not register the same tracker twice,
            // which would count each resume twice.
            activity.getApplication().unregisterActivityLifecycleCallbacks(m.activityTracker);  // un-register just to avoid duplicates
            activity.getApplication().registerActivityLifecycleCallbacks(m.activityTracker);
        }
    }

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            ServerConfig.ServerEnv env = null;
            try {
                env = ServerConfig.getInstance().getServerEnv();
            } catch (SDKException e) {
                e.printStackTrace();
            }
            // A missing instance is logged as an error only when the environment is Prod or
            // unknown; other environments log it verbosely. null is returned in every case.
            if(env == null || env == ServerConfig.ServerEnv.Prod) {
                Logger.error("HeartbeatController", "Platform is not initialized.");
            }
            else {
                Logger.verbose("HeartbeatController", "The server doesn't support session heartbeat.");
            }
        }
        return instance;
    }
    
    public static void flush() {
        Logger.verbose("HeartbeatController", "Flushing SHB..");
        if (EventReporter.isInitialized()) {
            EventReporter.getInstance().flush();
        }
    }

    @Override
    protected final void finalize() {
        this.heartbeat.stopHeartbeat();
    }
    
    /**
     * Starts the heartbeat when an app screen comes to the front.
     */
    public final void startSession() {
        this.heartbeat.startHeartbeat();
    }

    public final void stop() {
        this.heartbeat.stopHeartbeat();
    }

    /**
     * Sends the events gathered so far and stops the heartbeat when an app screen goes away.
     */
    public static void pauseSession() {
        flush();
        if (instance != null) {
            instance.stop();
        }
    }

    private final class Heartbeat {
        private final int STOPPED = 0;
        private final int RUNNING = 1;

        /**
         * state is changed only inside the synchronized start and stop methods, so a second start
         * cannot post a second chain of ticks.
         */
        private int state = STOPPED;
        /**
         * The Handler binds to the looper of the thread that creates the manager, so every tick
         * runs on that thread.
         */
        private Handler handler = new Handler();
        private Runnable tick = new HeartbeatTask();

        private final class HeartbeatTask implements Runnable {
            public final void run() {
                ActivityStorage as = ActivityStorage.getInstance();
                
                // The heartbeat continues while ActivityStorage reports something on screen, while
                // the current activity differs from the stored one, or while the tracker counts at
                // least one resumed activity.
                if ((as != null && (as.isAnyoneOnScreen() || as.getActivity() != as.getCurrentActivity()))
                        || (activityTracker != null && activityTracker.resumedCount > 0)) {
                    Logger.verbose("HeartbeatController", "Sending SHB..");
                    EventBase shb = new EventBase();
                    if(EventReporter.isInitialized()) {
                        EventReporter.report(shb);
                    }
                    // Each tick reposts itself 30000 ms later; this self-rescheduling is the only
                    // thing that keeps the heartbeat going.
                    handler.postDelayed(tick, 30000);
                }
                else {
                    // When nothing is visible the chain ends, and state returns to STOPPED so a
                    // later start can post a new tick.
                    stopHeartbeat();
                }
            }
        }
        
        private synchronized void startHeartbeat() {
            if( this.state == STOPPED) {
                Logger.info("HeartbeatController", "Starting heartbeat");
            
                this.state = RUNNING;
                this.handler.post(tick);
            }
            else {
                Logger.verbose("HeartbeatController", "Heartbeat already active");
            }
        }

        private synchronized void stopHeartbeat() {
            if (this.state == RUNNING) {
                Logger.info("HeartbeatController", "Stopping heartbeat");
                this.handler.removeCallbacks(tick);
                this.state = STOPPED;
            }
            else {
                Logger.verbose("HeartbeatController", "Heartbeat already sopped");
            }
        }
    }

    @TargetApi(14) 
    private final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Resumes minus pauses; for example, two resumes and one pause give 1, which keeps the
         * heartbeat alive.
         */
        private int resumedCount = 0;
        
        public final void onActivityCreated(Activity activity, Bundle bundle) {}
        public final void onActivityDestroyed(Activity activity) {}
        public final void onActivityPaused(Activity activity) { this.resumedCount--; }
        public final void onActivityResumed(Activity activity) { this.resumedCount++; }
        public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
        public final void onActivityStarted(Activity activity) {}
        public final void onActivityStopped(Activity activity) {}
    }
}
