package com.ralnevan.android;

import com.ralnevan.android.utils.Logger;

import java.util.List;

final class GoogleInAppBillingV3ControllerClosure implements Runnable
{
    final GoogleInAppBillingV3Controller controller;

    GoogleInAppBillingV3ControllerClosure(final GoogleInAppBillingV3Controller controller) {
        this.controller = controller;
    }
    
    @Override
    public final void run() {
        List items;
        try {
            items = this.controller.requestUnconsumedItems();
        }
        catch (GoogleInAppBillingV3Controller.IabException ex) {
            Logger.error(GoogleInAppBillingV3Controller.TAG, ex.message + "\nDesc: " + GoogleInAppBillingV3Controller.access$700(ex.response), ex);
            this.controller.handleError(ex.response, ex.message);
            return;
        }
        GoogleInAppBillingV3Controller.access$1500(this.controller);
        if (items != null && !items.isEmpty()) {
            if (items.size() > 1) {
                Logger.warn(GoogleInAppBillingV3Controller.TAG, "There are more than 1 unconsumed items...Processing the first one.");
            }
            final GoogleInAppBillingV3Controller.Purchase purchase = (GoogleInAppBillingV3Controller.Purchase) items.get(0);
            GoogleInAppBillingV3Controller.access$1200(this.controller, purchase);
            return;
        }
        this.controller.handleError(-4, "No unconsumed item found.");
    }
}
