package com.ralnevan.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's install referrer is kept for the login cookies and the analytics events. */
@RunWith(RobolectricTestRunner.class)
public class TrackingReceiverTest {

    @Test
    public void installReferrerIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        new TrackingReceiver().onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=ad1"));
        assertEquals("utm_source=ad1", TrackingReceiver.getInstallReferrer(context));
    }
}
