/*
 * Implements SocialService by opening SDK dialogs and views: the bank UI, the logout dialog, the
 * community UI, and a balance button sized to the caller's width and height. The activity
 * arguments are never passed to the SDK. Where a result is reported, it goes to the caller's
 * Callback or SocialListener.
 */
package jp.obdelor.webqroom.v1.sdk;

import android.app.Activity;
import android.graphics.Rect;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.common.Service;

import jp.obdelor.webqroom.sdk.ButtonBar;
import jp.obdelor.webqroom.sdk.Callback;
import jp.obdelor.webqroom.sdk.DialogResult;
import jp.obdelor.webqroom.sdk.Outcome;
import jp.obdelor.webqroom.sdk.SdkError;
import jp.obdelor.webqroom.sdk.SocialService;

public class UiAdapter implements SocialService {
	/*
	 * @see jp.obdelor.webqroom.sdk.SocialService#shareSimple(android.app.Activity, jp.obdelor.webqroom.sdk.Callback)
	 */
	@Override
	public void shareSimple(Activity activity, final Callback callback) {
		// Dismissal of the bank UI is always reported as success with no error; the callback does
		// not say how the user left the dialog.
		Service.showBankUi(new Service.OnDialogComplete() {
			/*
			 * @see com.ralnevan.android.social.common.Service.OnDialogComplete#onDismiss()
			 */
			@Override
			public void onDismiss() {
				callback.onResult(Outcome.success, null);
			}
		});
	}
	
	/*
	 * @see jp.obdelor.webqroom.sdk.SocialService#shareWithOption(android.app.Activity, int, jp.obdelor.webqroom.sdk.SocialService.ShareOption)
	 */
	@Override
	public void shareWithOption(Activity activity, int value, SocialService.ShareOption callback) {
		DialogResult dialogResult = DialogResult.error;
		new SdkError(0, "This API was deleted from SDK 1.4.8");
	}
	
	/*
	 * @see jp.obdelor.webqroom.sdk.SocialService#shareAsync(android.app.Activity, jp.obdelor.webqroom.sdk.Callback)
	 */
	@Override
	public void shareAsync(Activity activity, final Callback callback) {
		// Only a completed logout reaches the callback, as success. Cancelling the dialog does not
		// call it, so callers must not rely on always hearing back.
		Ralnevan.showLogoutDialog(new Ralnevan.OnLogoutComplete() {
			/*
			 * @see com.ralnevan.android.Ralnevan.OnLogoutComplete#onSuccess()
			 */
			@Override
			public void onSuccess() {
				callback.onResult(Outcome.success, null);
			}
			
			/*
			 * @see com.ralnevan.android.Ralnevan.OnLogoutComplete#onCancel()
			 */
			@Override
			public void onCancel() {
				
			}
		});
	}
	
	/*
	 * @see jp.obdelor.webqroom.sdk.SocialService#shareForResult(android.app.Activity, int, int, jp.obdelor.webqroom.sdk.SocialService.SocialListener)
	 */
	@Override
	public void shareForResult(Activity activity, int width, int height, SocialListener listener) {
		// The balance button is requested at origin (0, 0) with the given size: a width of 200 and
		// a height of 48 give Rect(0, 0, 200, 48). The listener is called before this method
		// returns, always with success, and the button bar is null when the SDK returns no button.
		ButtonBar buttonBar = ModelConverter.toBalanceButton(Service.getBalanceButton(new Rect(0, 0, width, height)));
		listener.onSocialResult(Outcome.success, null, buttonBar);
	}
	
	/*
	 * @see jp.obdelor.webqroom.sdk.SocialService#shareWithParams(android.app.Activity, jp.obdelor.webqroom.sdk.SocialService.ShareParams)
	 */
	@Override
	public void shareWithParams(Activity activity, SocialService.ShareParams shareParams) {
		// The share params are not used; the community UI opens without them and reports nothing
		// back to the caller.
		Service.showCommunityUI(new Service.OnDialogComplete() {
			/*
			 * @see com.ralnevan.android.social.common.Service.OnDialogComplete#onDismiss()
			 */
			@Override
			public void onDismiss() {
				DialogResult dialogResult = DialogResult.dismiss;
			}
		});
	}
}
