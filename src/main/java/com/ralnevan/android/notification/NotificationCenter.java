/*
 * Keeps one shared list of observers and delivers integer notifications to them on the main
 * thread. Each add, remove and dispatch is wrapped in a Runnable and posted to a Handler bound to
 * the main looper. The list is therefore only read or changed on that thread, in the order the
 * calls were posted. initialize must run first; before that, every static entry point only logs an
 * error.
 */
package com.ralnevan.android.notification;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

/**
 * Dispatches notifications to registered observers on the main thread.
 */
public class NotificationCenter
{
	private static NotificationCenter instance = null;
	private Handler handler = null;
	private ArrayList<Observer> observers = null;
	private Runnable addTask = null;
	private Runnable removeTask = null;
	private Runnable notifyTask = null;

	private NotificationCenter() {
		observers = new ArrayList<Observer>();
		// Binding to the main looper makes posted tasks run on the UI thread, whichever thread
		// posted them.
		handler = new Handler(Looper.getMainLooper());
	}
	
	public static void initialize()
	{
		if (instance == null) {
			instance = new NotificationCenter();
		}
		else {
			Logger.info("NotificationCenter", "Instance already exists. Initializing again.");
				
			// Clean out all the waiting jobs.
			instance.handler.removeCallbacksAndMessages(null);
			// The clear is posted, not done directly, so the list is still touched only on the
			// main thread.
			instance.handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					instance.observers.clear();
				}
			});
		}
	}

	public static void addObserver(final Observer observer)
	{
		if (instance == null) {
			Logger.error("NotificationCenter", "Ralnevan system is not initialized.");
		}
		else {
			instance.addTask = new Runnable()
			{
				@Override
				public final void run()
				{
					// Duplicates are found with contains, which uses equals, and are skipped with
					// a debug log.
					if (instance.observers.contains(observer)) {
						Logger.debug("NotificationCenter", "Cannot register the same object twice");
					}
					else {
						instance.observers.add(observer);
					}
				}
			};
	
			instance.handler.post(instance.addTask);
		}
	}
	
	public static void removeObserver(final Observer observer)
	{
		if (instance == null) {
			Logger.error("NotificationCenter", "Ralnevan system is not initialized.");
		}
		else {
			instance.removeTask = new Runnable()
			{
				@Override
				public final void run()
				{
					instance.observers.remove(observer);
				}
			};
	
			instance.handler.post(instance.removeTask);
		}
	}

	/**
	 * Posts a notification to all the registered observers.
	 * 
	 * @param notification Notification to be posted.
	 */
	public static void postNotification(final int notification)
	{
		if (instance == null) {
			Logger.error("NotificationCenter", "Ralnevan system is not initialized.");
		}
		else {
			instance.notifyTask = new Runnable()
			{
				@Override
				public final void run()
				{
					// Adding or removing an observer from inside onNotification only posts a task,
					// so the list does not change during this loop.
					for (Observer observer : instance.observers) {
						observer.onNotification(notification, null);
					}
				}
			};
	
			instance.handler.post(instance.notifyTask);
		}
	}
}
