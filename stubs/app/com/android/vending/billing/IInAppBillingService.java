/*
 * Stand-in for Google Play's in-app billing service (version 3), com.android.vending.billing.IInAppBillingService,
 * the AIDL interface of the Play Store app, which no registry serves. It holds only the calls the
 * SDK's GoogleInAppBillingV3Controller makes.
 *
 * Stub.asInterface hands back the service a bound binder carries when the binder is one of these
 * (a test binds its own implementation). Any other binder, or none, gets the plain stand-in of the
 * Play Store, which answers unpaid: it supports in-app billing, but no purchase is ever paid, so
 * nothing is owned and nothing can be consumed.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    /** @return 0 when the billing API version and the item type are supported, else a response code */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** @return RESPONSE_CODE and, when 0, BUY_INTENT: the PendingIntent of the purchase screen */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /**
     * @return RESPONSE_CODE and the owned items: INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST,
     *         INAPP_DATA_SIGNATURE_LIST, and INAPP_CONTINUATION_TOKEN when more follow
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** @return 0 when the owned item of that purchase token was consumed, else a response code */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder != null) {
                IInterface local = binder.queryLocalInterface(DESCRIPTOR);
                if (local instanceof IInAppBillingService) {
                    return (IInAppBillingService) local;
                }
            }
            return new UnpaidStore();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** The Play Store as seen here: billing is there, and no one pays. */
        private static final class UnpaidStore implements IInAppBillingService {
            private static final int RESULT_OK = 0;
            private static final int RESULT_USER_CANCELED = 1;
            private static final int RESULT_BILLING_UNAVAILABLE = 3;
            private static final int RESULT_ITEM_NOT_OWNED = 8;

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                // No purchase screen and no payment: the buyer never pays.
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type) == RESULT_OK
                        ? RESULT_USER_CANCELED : RESULT_BILLING_UNAVAILABLE);
                return result;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // Nothing was ever paid, so nothing is owned.
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return result;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return RESULT_ITEM_NOT_OWNED;
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        }
    }
}
