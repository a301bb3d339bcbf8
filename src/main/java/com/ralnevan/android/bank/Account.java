/*
 * Fetches the balance through BalanceFactory for a fresh Account and reports only the integer
 * balance to the caller's callback.
 */
package com.ralnevan.android.bank;

import com.ralnevan.android.jp.BalanceFactory;
import com.ralnevan.android.utils.Logger;

/**
 * Ralnevan Account Class
 */

public final class Account
{
	public static interface OnGetBalanceComplete
	{
		void onSuccess(int balance);

		void onError(com.ralnevan.android.Error error);
	}

	public static void getBalance(final OnGetBalanceComplete onComplete) {
		BalanceFactory.create(new Account()).getBalance(new BalanceFactory.OnGetBalanceComplete() {
			@Override
			public void onSuccess(BalanceFactory.Balance balance) {
				Logger.debug("Account", "getBalance is successed! balance=" + balance.balance + ", limitation=" + balance.limitation + ", state=" + balance.state);
				// Limitation and state are logged but not passed on; errors go through unchanged.
				onComplete.onSuccess(balance.balance);
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				Logger.error("Account", "getBalance error:" + error.toString());
				onComplete.onError(error);
			}
		});
	}
}
