/*
 * When the user presses OK on the cancel notice, passes the owning closure's stored failure code
 * and message to the controller's error handler.
 */
package com.ralnevan.android;

final class GoogleInAppBillingV3ControllerCClosureCallback implements DialogManager.DialogCallback
{
    final GoogleInAppBillingV3ControllerCClosure closure;
    
    GoogleInAppBillingV3ControllerCClosureCallback(final GoogleInAppBillingV3ControllerCClosure closure) {
        this.closure = closure;
    }
    
    @Override
    public final void onOk() {
        this.closure.retryAction.controller.handleError(this.closure.failure.code, this.closure.failure.message);
    }
}
