/*
 * Queries the controller for unconsumed purchases and routes the result. A query exception goes to
 * handleError with its response code and message. A non-empty list has its first purchase handed
 * to processUnconsumedPurchase. A null or empty list ends in handleError with code -4.
 * onQueryFinished runs only after a query that did not throw, before the result is checked.
 */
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
            Logger.error(GoogleInAppBillingV3Controller.TAG, ex.message + "\nDesc: " + GoogleInAppBillingV3Controller.describeResponse(ex.response), ex);
            this.controller.handleError(ex.response, ex.message);
            return;
        }
        // Runs before the result is inspected, so it fires for both found and empty results, but
        // not when the query threw.
        this.controller.onQueryFinished();
        if (items != null && !items.isEmpty()) {
            if (items.size() > 1) {
                Logger.warn(GoogleInAppBillingV3Controller.TAG, "There are more than 1 unconsumed items...Processing the first one.");
            }
            // Only the first item is processed here; any later items are not touched by this run.
            final GoogleInAppBillingV3Controller.Purchase purchase = (GoogleInAppBillingV3Controller.Purchase) items.get(0);
            this.controller.processUnconsumedPurchase(purchase);
            return;
        }
        // Reached for both a null list and an empty one.
        this.controller.handleError(-4, "No unconsumed item found.");
    }
}
