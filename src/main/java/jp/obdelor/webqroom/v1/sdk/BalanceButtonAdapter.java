/*
 * Wraps an SDK BalanceButton as a ButtonBar. The button itself is the ImageButton handed to
 * callers, and reset asks it to update.
 */
package jp.obdelor.webqroom.v1.sdk;

import android.widget.ImageButton;

import com.ralnevan.android.social.BalanceButton;

import jp.obdelor.webqroom.sdk.ButtonBar;

public class BalanceButtonAdapter extends ButtonBar {
	private BalanceButton balanceButton;
	
	public BalanceButtonAdapter(BalanceButton balanceButton) {
		this.balanceButton = balanceButton;
	}
	
	/*
	 * @see jp.obdelor.webqroom.sdk.ButtonBar#getButton()
	 */
	@Override
	public ImageButton getButton() {
		return this.balanceButton;
	}
	
	/*
	 * @see jp.obdelor.webqroom.sdk.ButtonBar#reset()
	 */
	@Override
	public void reset() {
		this.balanceButton.update();
	}
}
