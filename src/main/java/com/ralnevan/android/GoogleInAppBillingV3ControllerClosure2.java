/*
 * OK-button callback that logs and resends the receipt of a purchase captured at construction,
 * asking the controller to send that purchase's receipt again once the user dismisses the dialog.
 */
package com.ralnevan.android;

import com.ralnevan.android.utils.Logger;

final class GoogleInAppBillingV3ControllerClosure2 implements DialogManager.DialogCallback
{
    final GoogleInAppBillingV3Controller controller;
    final GoogleInAppBillingV3Controller.Purchase purchase;

    GoogleInAppBillingV3ControllerClosure2(final GoogleInAppBillingV3Controller controller, final GoogleInAppBillingV3Controller.Purchase purchase) {
        this.controller = controller;
        this.purchase = purchase;
    }
    
    @Override
    public final void onOk() {
        Logger.info(GoogleInAppBillingV3Controller.TAG, "Resend orphaned receipt.");
        this.controller.sendReceipt(this.purchase);
    }
}
