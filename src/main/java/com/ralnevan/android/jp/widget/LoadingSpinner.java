/*
 * A large inverse-style progress spinner drawn over a semi-transparent gray vertical gradient with
 * rounded corners.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.ProgressBar;

public final class LoadingSpinner extends ProgressBar {
    
    public LoadingSpinner(Context context) {
        super(context, null, android.R.attr.progressBarStyleLargeInverse);
        GradientDrawable loadingIndicator = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                        0x66666666, 0x66999999
                });
        // get the padding to the right size
        loadingIndicator.setCornerRadius(4.0f);
        // Keeps the spinner 2 pixels inside the rounded background on every side.
        this.setPadding(2, 2, 2, 2);

        setBackgroundDrawable(loadingIndicator);
    }

}
