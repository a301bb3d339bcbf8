/*
 * Handles the user's answer to a retry prompt shown after a receipt send has failed. The positive
 * choice reports a remote event and sends the held purchase's receipt again through the
 * controller. The negative choice reports the cancel and shows a one-button notice whose callback,
 * GoogleInAppBillingV3ControllerCClosureCallback, passes the stored failure code and message to
 * the controller's error handler. If that notice cannot be shown, the same error is handled at
 * once, so the negative choice always ends in handleError.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RemoteLogger;

final class GoogleInAppBillingV3ControllerCClosure implements DialogManager.ChoiceCallback
{
    final GoogleInAppBillingV3Controller.RetryAction retryAction;
    /**
     * Kept so the cancel path can report the original failure's code and message instead of
     * inventing a new error.
     */
    final GoogleInAppBillingV3Controller.FailureInfo failure;

    GoogleInAppBillingV3ControllerCClosure(final GoogleInAppBillingV3Controller.RetryAction retryAction, final GoogleInAppBillingV3Controller.FailureInfo failure) {
        this.retryAction = retryAction;
        this.failure = failure;
    }
    
    @Override
    public final void onPositive() {
        Logger.debug(GoogleInAppBillingV3Controller.TAG, "re-launching coin purchase flow.");
        RemoteLogger.report(this.retryAction.controller.reportTag, "08-1:invokeIABSendReceiptRetryGo");
        // Resends the same purchase captured in the retry action.
        this.retryAction.controller.sendReceipt(this.retryAction.purchase);
    }
    
    @Override
    public final void onNegative() {
        RemoteLogger.report(this.retryAction.controller.reportTag, "08-2:invokeIABSendReceiptRetryUserCanceled");
        final String title = GoogleInAppBillingV3Controller.localize("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u30a8\u30e9\u30fc");
        final String message = GoogleInAppBillingV3Controller.localize("\u8cfc\u5165\u30c7\u30fc\u30bf\u304c\u9001\u4fe1\n\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\n\n\u518d\u9001\u3059\u308b\u305f\u3081\u3001\n\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u63a5\u7d9a\u3092\u78ba\u8a8d\u3057\u3066\n\u518d\u5ea6\u8cfc\u5165\u30dc\u30bf\u30f3\u3092\u62bc\u3057\u3066\u4e0b\u3055\u3044\u3002");
        final String button = GoogleInAppBillingV3Controller.localize("OK");
        // The callback holds this closure so that, after the notice closes, it can reach both the
        // controller and the stored failure.
        final DialogManager.DialogCallback dialogCallback = new GoogleInAppBillingV3ControllerCClosureCallback(this);
        try {
            DialogManager.getInstance().showConfirm(title, message, button, dialogCallback);
        }
        catch (SDKException ex) {
            Logger.warn(GoogleInAppBillingV3Controller.TAG, "could not show retry-confirmation-dialog.", ex);
            // Fallback so the error still reaches the controller when the notice could not be
            // displayed.
            this.retryAction.controller.handleError(this.failure.code, this.failure.message);
        }
    }
}
