/*
 * Looks up one item by SKU through ItemRequests.getItem on Japan or Korea; on any other platform
 * nothing runs and onComplete is never called.
 */
package com.ralnevan.android.bank;

import com.ralnevan.android.Platform;

/**
 * Ralnevan Inventory Class
 */
public final class Inventory
{
	public static interface OnGetItemComplete
	{
		void onSuccess(ItemData item);

		void onError(com.ralnevan.android.Error error);
	}

	public static void getItem(String sku, OnGetItemComplete onComplete)
	{
		if (Platform.isJapan()) {
			com.ralnevan.android.jp.debit.ItemRequests.getItem(sku, onComplete);
		} else if (Platform.isKorea()) {
			com.ralnevan.android.jp.debit.ItemRequests.getItem(sku, onComplete);
		}
	}
}
