/*
 * Receives the notifications that NotificationCenter posts on the main thread.
 */
package com.ralnevan.android.notification;

import java.util.Map;

public interface Observer
{
	/**
	 * @param notification the notification id (0: dashboard opened, 1: dashboard dismissed)
	 * @param params extra values, or null
	 */
	void onNotification(int notification, Map<String, Object> params);
}
