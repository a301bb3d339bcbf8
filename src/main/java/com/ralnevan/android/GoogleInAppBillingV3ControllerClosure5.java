/*
 * Connects the controller to the billing service by writing to fields the controller reads:
 * billingService, billingSupported and serviceConnected. On connect, it wraps the binder as the
 * service interface. It then asks whether version 3 in-app billing is supported for this app's
 * package and records the answer before raising serviceConnected. On disconnect, it clears the
 * service reference and calls onServiceLost before lowering serviceConnected.
 */
package com.ralnevan.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralnevan.android.utils.Logger;

final class GoogleInAppBillingV3ControllerClosure5 implements ServiceConnection
{
    final GoogleInAppBillingV3Controller controller;
    final Context context;

    GoogleInAppBillingV3ControllerClosure5(final GoogleInAppBillingV3Controller controller, final Context context) {
        this.controller = controller;
        this.context = context;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        Logger.debug(GoogleInAppBillingV3Controller.TAG, "Billing service connected.");
        this.controller.billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(binder);
        final String packageName = this.context.getPackageName();
        try {
            // Arguments are API version 3, this package and the in-app item type; a response of 0
            // means supported, any other code means not.
            if (this.controller.billingService.isBillingSupported(3, packageName, "inapp") == 0) {
                this.controller.billingSupported = true;
                Logger.info(GoogleInAppBillingV3Controller.TAG, "Google in-app billing(v3) is supported.");
            }
            else {
                this.controller.billingSupported = false;
                Logger.warn(GoogleInAppBillingV3Controller.TAG, "Google in-app billing(v3) is not supported in this terminal.");
            }
        }
        catch (RemoteException ex) {
            // On a remote failure, billingSupported keeps whatever value it held before.
            Logger.error(GoogleInAppBillingV3Controller.TAG, "Cannot start checkBillingSupported.");
        }
        // Set after the support check, so the service reference is stored first. It is set even
        // when the check threw.
        this.controller.serviceConnected = true;
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        Logger.debug(GoogleInAppBillingV3Controller.TAG, "Billing service disconnected.");
        // Cleared before onServiceLost, so that callback sees no service while serviceConnected is
        // still true.
        this.controller.billingService = null;
        this.controller.onServiceLost();
        this.controller.serviceConnected = false;
    }
}
