package com.ralnevan.android.notification;

import java.util.Map;

/**
 * Observer for dashboard open and dismiss notifications.
 */
public abstract class RalnevanDashboardObserver implements Observer
{
	@Override
	public final void onNotification(int notification, Map<String, Object> params) {
		// 0: dashboard opened, 1: dashboard dismissed
		if (notification == 0) {
			onDashboardOpen();
		}
		else if (notification == 1) {
			onDashboardDismiss();
		}
	}

	public abstract void onDashboardOpen();
	public abstract void onDashboardDismiss();
}
