/*
 * Tracks the lifecycle state of every Activity in a map keyed by its hash code, checks each change
 * against a table of allowed previous states, and forwards events to registered listeners. Each
 * lifecycle hook first records the new state through setState, then takes a snapshot of the
 * listeners, then derives app-wide conditions from the map (anyone resumed, anyone not stopped,
 * anyone not destroyed) before notifying. One instance is held statically and exists only after
 * create has been called. An invalid transition is only logged; the new state is stored anyway.
 */
package com.ralnevan.android;

import android.app.Activity;

import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * ActivityStorage implements state machine for Activity's states on Android.<br/>
 * <br/>
 * ActivityStorage can handles 3 features as follows:
 * <ul>
 * <li> Managing states via Singleton pattern.</li>
 * <li> Maintaining current Activity to obtain the stored Activity. </li>
 * <li> Enabling to listen state-changing states.</li>
 * </ul>
 */
public final class ActivityStorage {
    /**
     * Set only by create, which replaces any earlier instance together with its states and
     * listeners.
     */
    private static ActivityStorage instance;
    /**
     * Keyed by Activity.hashCode(), so two activities with equal hash codes share one entry.
     * Entries are added by setState and removed only at the end of onActivityDestroyed.
     */
    private HashMap<Integer, State> activityStates;

    /**
     * Keyed by the state being entered; the value lists every state it may legally be entered
     * from.
     */
    private HashMap<State, State[]> transitions;
    /**
     * Changed only through setActivity; the lifecycle hooks never touch it.
     */
    private Activity activity;
    /**
     * While non-null it takes precedence over activity in getCurrentActivity.
     */
    private Activity pendingActivity;
	
    /**
     * Read and written only under the instance lock, in addListener, removeListener and
     * copyListeners.
     */
    private ArrayList<ActivityLifecycleCallback> listeners;
	
    /**
     * The last activity reported as resumed, compared by reference. It is reset to null once every
     * tracked activity is stopped or destroyed.
     */
    private Activity frontActivity;
	
    /**
     * Enumeration of managed state.
     * These are subset of Activity's states,
     * and managed by ActivityStorage.
     */
    public enum State {
        /** Activity was created recently. */
        CREATED,
        /** Activity was started recently. */
        STARTED,
        /** Activity was resumed recently. */
        RESUMED,
        /** Activity was paused recently. */
        PAUSED,
        /** Activity was stopped recently. */
        STOPPED,
        /** Activity was restarted recently. */
        RESTARTED,
        /** Activity was destroyed recently. */
        DESTROYED,
		
        /** Initial state which is not managed by ActivityStorage */
        NULL
    }
	
    /**
     * Listener interface for ActivityStorage.<br/>
     * ActivityStorage will send notifications when Activity's state is changed. 
     */
    public interface ActivityLifecycleCallback {
        /** Called when no activity is alive any more. */
        void onAppDestroyed();
        /** Called when another activity comes to the front of the screen. */
        void onFrontActivityChanged(Activity activity);
        /**
         * Called after every resume, after any front-activity notification for the same event.
         */
        void onActivityResumed(Activity activity);
        void onActivityPaused(Activity activity);
        void onActivityDestroyed(Activity activity);
    }

    /**
     * ActivityLifecycleCallback that does nothing; override only what is needed.
     */
    public static class ActivityLifecycleAdapter implements ActivityLifecycleCallback {
        @Override
        public void onFrontActivityChanged(Activity activity) { }

        @Override
        public void onAppDestroyed() { }

        @Override
        public void onActivityResumed(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }
    }
	
    /**
     * Constructor for ActivityStorage.<br/>
     * Constructor will initialize transitions between incidents, which are validated.<br/>
     * If ActivityStorage receives an invalid state changing,
     * ActivityStorage will show the error message by warn level.
     */
    private ActivityStorage() {
        // Starts empty, so every activity's first recorded state is checked against NULL.
        activityStates = new HashMap<Integer, State>();
		
        new HashSet<State>().add(State.CREATED);
		
        // Maps each state to the states it may be entered from.
        transitions = new HashMap<State, State[]>();
        // NULL covers an activity seen for the first time, which is also the case after a destroy
        // because destroyed entries are removed.
        transitions.put(State.CREATED, new State[] { State.NULL, State.DESTROYED });
        // CREATED leads to STARTED on a first start; RESTARTED leads to it when an activity comes
        // back after being stopped.
        transitions.put(State.STARTED, new State[] { State.CREATED, State.RESTARTED });
        // Example: CREATED, STARTED, RESUMED, PAUSED, STOPPED, RESTARTED, STARTED, RESUMED passes
        // every check, and so does the short PAUSED to RESUMED cycle.
        transitions.put(State.RESUMED, new State[] { State.STARTED, State.PAUSED });
        transitions.put(State.PAUSED , new State[] { State.RESUMED });
        transitions.put(State.STOPPED, new State[] { State.PAUSED });
        transitions.put(State.RESTARTED, new State[] { State.STOPPED });
        transitions.put(State.DESTROYED, new State[] { State.STOPPED });
		
        listeners = new ArrayList<ActivityLifecycleCallback>();
		
        frontActivity = null;
    }

    /**
     * Creates instance of ActivityStorage.
     * @return    Instance of ActivityStorage.
     */
    public static ActivityStorage create() {
        // Calling it again discards all recorded states, listeners and the front activity.
        instance = new ActivityStorage();
        return instance;
    }

    /**
     * Checks instance of ActivityStorage.
     * @return  boolean    Whether instance exists or not.
     */
    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * Gets instance of ActivityStorage.
     * @return    Instance of ActivityStorage.
     */
    public static ActivityStorage getInstance() {
        // No instance is created lazily here; the caller gets null after the warning.
        if (instance == null) {
            Logger.warn("ActivityStateManager",
            "ActivityStorage's instance is not created yet.",
            new IllegalStateException());
        }
        return instance;
    }
	
    /**
     * The copy is made under the lock and the hooks iterate it without the lock. A listener can
     * therefore add or remove listeners during a callback without disturbing the loop in progress.
     */
    private synchronized List<ActivityLifecycleCallback> copyListeners() {
        // Returns a snapshot of the registered listeners.
		
        List<ActivityLifecycleCallback> newList = new ArrayList<ActivityLifecycleCallback>();
        newList.addAll(listeners);
        return newList;
    }
	
    /**
     * Gets the stored Activity.
     * @return    Stored Activity.
     */
    public final Activity getActivity() {
        return activity;
    }
	
    /**
     * Only stores the reference; no state is recorded and no listener is called.
     */
    public final void setActivity(Activity act) {
        activity = act;
    }
	
    /**
     * Gets current Activity: the pending Activity if set, otherwise the stored one.
     * @return    Current Activity.
     */
    public final Activity getCurrentActivity() {
        return pendingActivity == null ? activity : pendingActivity;
    }
	
    /**
     * Gets the Activity that came to the front last.
     */
    public final Activity getForegroundActivity() {
        return frontActivity;
    }

    public final void setPendingActivity(Activity act) {
        this.pendingActivity = act;
    }
	
    /**
     * Recording CREATED gives the activity the entry that later hooks expect; without it setState
     * logs a not-registered error on every later call.
     */
    public final void onActivityCreated(Activity callee) {
        setState(callee, State.CREATED);
		
        for (ActivityLifecycleCallback listener : copyListeners()) {
        }
    }
	
    public final void onActivityStarted(Activity callee) {
        setState(callee, State.STARTED);
		
        for (ActivityLifecycleCallback listener : copyListeners()) {
        }
    }
	
    public final void onActivityResumed(Activity callee) {
        // Must be read before setState: afterwards the callee itself is RESUMED, so the check
        // would always report someone on screen.
        final boolean previouslyHidden = !isAnyoneOnScreen();
		
        setState(callee, State.RESUMED);
		
        List<ActivityLifecycleCallback> queue = copyListeners();
		
        if (previouslyHidden) {
            Logger.debug("ActivityStateManager", "The app is on screen now.");
            for (ActivityLifecycleCallback listener : queue) {
            }
        }
		
        // Compared by reference. When frontActivity is null (at startup or after everything
        // stopped), any resume counts as a front change.
        if (frontActivity != callee) {
            Logger.debug("ActivityStateManager", "The new app is front of screen now.");
			
            // Notifies to frontActivity changed listeners.
            for (ActivityLifecycleCallback listener : queue) {
                listener.onFrontActivityChanged(callee);
            }
        }
        // Updated only after the front-change listeners have been called.
        frontActivity = callee;
		
        // Notifies to all listeners.
        for (ActivityLifecycleCallback listener : queue) {
            listener.onActivityResumed(callee);
        }
    }

    public final void onActivityPaused(Activity callee) {
        // The state is stored first, so the check below sees the map after the callee has left
        // RESUMED. Example: A pauses before B is resumed, so no entry is RESUMED and the app
        // counts as hidden.
        setState(callee, State.PAUSED);
		
        List<ActivityLifecycleCallback> queue = copyListeners();
		
        if (!isAnyoneOnScreen()) {
            Logger.debug("ActivityStateManager", "The app is hide now.");
            for (ActivityLifecycleCallback listener : queue) {
            }
        }
		
        for (ActivityLifecycleCallback listener: queue) {
            listener.onActivityPaused(callee);
        }
    }

    public final void onActivityStopped(Activity callee) {
        setState(callee, State.STOPPED);
		
        List<ActivityLifecycleCallback> queue = copyListeners();

        // True if any tracked activity is CREATED, STARTED, RESUMED, PAUSED or RESTARTED. The
        // callee is already STOPPED here, so it never counts itself.
        boolean isAnyoneMoving = false;
        for (State state : activityStates.values()) {
            if (state != State.STOPPED && state != State.DESTROYED) {
                isAnyoneMoving = true;
                break;
            }
        }
        Logger.verbose("ActivityStateManager", "isAnyoneMoving:" + isAnyoneMoving);

        if (!isAnyoneMoving) {
            Logger.debug("ActivityStateManager", "The app is stopped now.");
            for (ActivityLifecycleCallback listener : queue) {
            }
            // Clearing it makes the next resume report a front change, even when the same activity
            // returns.
            frontActivity = null;
        }
		
        for (ActivityLifecycleCallback listener : queue) {
        }
    }
	
    public final void onActivityRestarted(Activity callee) {
        setState(callee, State.RESTARTED);
		
        List<ActivityLifecycleCallback> queue = copyListeners();

        // The callee is now RESTARTED, not RESUMED, so this reports whether any other activity is
        // resumed.
        if (!isAnyoneOnScreen()) {
            Logger.debug("ActivityStateManager", "The app is restarted now.");
            for (ActivityLifecycleCallback listener : queue) {
            }
        }
		
        for (ActivityLifecycleCallback listener : queue) {
        }
    }

    public final void onActivityDestroyed(Activity callee) {
        setState(callee, State.DESTROYED);
		
        List<ActivityLifecycleCallback> queue = copyListeners();
		
        // The callee is still in the map as DESTROYED here, so it is excluded. onAppDestroyed
        // fires when every tracked activity is destroyed, including the case where the callee was
        // the only one.
        boolean isAnyoneAlive = false;
        for (State state : activityStates.values()) {
            if (state != State.DESTROYED) {
                isAnyoneAlive = true;
                break;
            }
        }
        Logger.verbose("ActivityStateManager", "isAnyoneAlive:" + isAnyoneAlive);
		
        if(!isAnyoneAlive) {
            Logger.debug("ActivityStateManager", "The app is destroyed now.");
            for (ActivityLifecycleCallback listener : queue) {
                listener.onAppDestroyed();
            }
        }
		
        // Per-activity listeners are called after onAppDestroyed, so a listener sees the app-wide
        // event first.
        for (ActivityLifecycleCallback listener : queue) {
            listener.onActivityDestroyed(callee);
        }
		
        // Removed only after all notifications, so the checks above still saw the entry. The
        // removal keeps the map from growing and lets a later activity with the same hash code be
        // created again from NULL.
        activityStates.remove(callee.hashCode());
    }
	
    /**
     * Linear scan over all tracked states that stops at the first RESUMED entry; it logs on every
     * call.
     */
    public final boolean isAnyoneOnScreen() {
        boolean isAnyoneOnscreen = false;
        for (State state : activityStates.values()) {
            if (state == State.RESUMED) {
                isAnyoneOnscreen = true;
                break;
            }
        }
		
        Logger.verbose("ActivityStateManager", "isAnyoneOnScreen:" + isAnyoneOnscreen);
        return isAnyoneOnscreen;
    }
	
    /**
     * Adds listener.<br/>
     * Listeners are notified how ActivityStorage changes states.<br/>
     * Developer implements ActivityLifecycleCallback, and call addListener(),
     * then ActivityStorage will notify bound state changing incident.<br/>
     * Duplicated registrations are ignored.
     * @param    listener    An interface for Activity State changing.
     */
    public final synchronized void addListener(ActivityLifecycleCallback listener) {
        // The check uses equals, so an equal listener object counts as a duplicate.
        if (listeners.contains(listener)) {
            Logger.warn("ActivityStateManager", "Ignoring duplicated listener registration.");
        } else {
            listeners.add(listener);
        }
    }
	
    /**
     * Removes listener.
     * @param    listener    An interface for Activity State changing.
     */
    public final synchronized void removeListener(ActivityLifecycleCallback listener) {
        // Removing a listener that is not registered leaves the list unchanged.
        listeners.remove(listener);
    }
	
    /**
     * Never rejects a change: a problem only produces log output before the new state is stored.
     * It shares the instance lock with the listener methods.
     */
    private synchronized void setState(Activity activity, State state) {
        // An activity with no entry is treated as NULL.
        State oldstate = activityStates.get(activity.hashCode());
        if (oldstate == null)
            oldstate = State.NULL;
		
        // Two separate checks: CREATED on an activity that is already known, or any other state on
        // an unknown activity. Either check can warn in addition to the transition check below.
        if (state == State.CREATED) {
            if (oldstate != State.NULL) {
                Logger.warn("ActivityStateManager",
                "This activity is already registered:" + activity + ":" + oldstate.name());
            }
        } else {
            if (oldstate == State.NULL) {
                Logger.warn("ActivityStateManager",
                "This activity is not registered yet:" + activity);
                Logger.error("ActivityStateManager",
                "PLEASE CALL Ralnevan.onCreate() at Activity.onCreate().");
            }
        }
		
        boolean isValidTransition = false;
        // Every state the hooks pass has an entry in transitions, so the lookup finds an array to
        // scan.
        for (State next : transitions.get(state)) {
            if (oldstate == next) {
                isValidTransition = true;
                break;
            }
        }
		
        if (!isValidTransition) {
            Logger.warn("ActivityStateManager",
            "Invalid state changing:"
            + activity + ":" + oldstate.name() + " -> " + state.name());
        }
		
        // Stored even when invalid, so the next check compares against what really happened.
        activityStates.put(activity.hashCode(), state);
		
        Logger.verbose("ActivityStateManager",
        "Activity's state is changed:" + oldstate.name() + " -> " + state.name());
    }
}
