/*
 * Adapts the SDK's token authorization to the AuthFlow contract. Login is not backed by the SDK
 * and reports an error straight away.
 */
package jp.obdelor.webqroom.v1.sdk;

import android.app.Activity;

import com.ralnevan.android.social.common.Auth;

import jp.obdelor.webqroom.sdk.AuthFlow;
import jp.obdelor.webqroom.sdk.Outcome;
import jp.obdelor.webqroom.sdk.SdkError;
import jp.obdelor.webqroom.sdk.Status;

public class AuthAdapter implements AuthFlow {
	public AuthAdapter() {
	}
	
	/*
	 * @see jp.obdelor.webqroom.sdk.AuthFlow#authorize(java.lang.String, jp.obdelor.webqroom.sdk.AuthFlow.ErrorCallback)
	 */
	@Override
	public void authorize(String token, final ErrorCallback callback) {
		// Both outcomes go through callback.onError and are told apart by the Outcome value.
		// Success passes the token from the SDK and no error; failure passes the converted error
		// and a null token.
		Auth.authorizeToken(token, new Auth.OnAuthorizeTokenComplete() {
			/*
			 * @see com.ralnevan.android.social.common.Auth.OnAuthorizeTokenComplete#onSuccess(java.lang.String)
			 */
			@Override
			public void onSuccess(String token) {
				callback.onError(Outcome.success, null, token);
			}
			
			/*
			 * @see com.ralnevan.android.social.common.Auth.OnAuthorizeTokenComplete#onError(com.ralnevan.android.Error)
			 */
			@Override
			public void onError(com.ralnevan.android.Error error) {
				callback.onError(Outcome.error, ModelConverter.toError(error), null);
			}
		});
	}
	
	/*
	 * @see jp.obdelor.webqroom.sdk.AuthFlow#login(android.app.Activity, jp.obdelor.webqroom.sdk.AuthFlow.AuthCallback)
	 */
	@Override
	public void login(Activity activity, AuthCallback callback) {
		// The callback runs before login returns, with status error and code 0. The activity
		// argument is not used.
		String defaultStatusMessage = "This function is unsupported on this platform.";
		SdkError error = new SdkError(0, defaultStatusMessage);
		callback.onAuth(Status.error, error);
	}
}
