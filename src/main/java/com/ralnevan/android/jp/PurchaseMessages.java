package com.ralnevan.android.jp;

import com.ralnevan.android.utils.Text;

/**
 * The texts of the JP SDK's dialogs. The keys are the Japanese texts themselves, so each key
 * stands for its own text.
 */
public final class PurchaseMessages extends Text {

    private PurchaseMessages() {
    }

    public static PurchaseMessages create() {
        return new PurchaseMessages();
    }

    @Override
    protected String lookupKey(String key) {
        return key;
    }
}
