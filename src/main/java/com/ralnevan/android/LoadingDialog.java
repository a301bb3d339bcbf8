/*
 * The spinner shown while a login or partial-view page loads.
 */
package com.ralnevan.android;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }
}
