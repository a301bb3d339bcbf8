/*
 * A horizontal badge made of a left cap, a count label and a right cap. setCount hides the badge
 * at zero; otherwise it shows the number and resizes the badge and its three parts from the digit
 * count and the display density.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class NotificationBadge extends LinearLayout {
    
    /**
     * Protected, so only code in this package can create a badge.
     */
    protected NotificationBadge(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        baseWidth = (int) (40 * density);
        leftCap = new ImageView(context);
        countLabel = new Button(context);
        rightCap = new ImageView(context);
        addView(leftCap);
        addView(countLabel);
        addView(rightCap);
    }
      
    public final void setCount(int count) {        
        // Only zero hides the badge; negative counts are shown, and their minus sign counts as a
        // character.
        if (count == 0) {
            setVisibility(View.INVISIBLE);
        } else {
            setVisibility(View.VISIBLE);
            
            countLabel.setText(Integer.toString(count));
            int characters = Integer.toString(count).length();
            
            int badgeWidth = baseWidth;
            
            // One digit is 10 dp narrower than baseWidth, two digits 5 dp narrower, and three or
            // more use the full 40 dp. Example at density 2: baseWidth is 80, so count 7 gives 60
            // pixels.
            if (characters == 1) {
                badgeWidth = (int) (baseWidth - 10 * density);
            } else if (characters == 2) {
                badgeWidth = (int) (baseWidth - 5 * density);
            }
            
            // Height follows the parent; the width chosen here is also stored in currentWidth.
            LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(badgeWidth, ViewGroup.LayoutParams.FILL_PARENT);
            setLayoutParams(viewLayoutParams);
            currentWidth = badgeWidth;
            
            // each cap is BASE_SIZE_DP device independent pixels wide.
            int labelWidth = (int) (currentWidth - (BASE_SIZE_DP * density) * 2.0);
            int capWidth = (int) (BASE_SIZE_DP * density);
            
            LinearLayout.LayoutParams capLayout = new LinearLayout.LayoutParams(capWidth,
                    ViewGroup.LayoutParams.FILL_PARENT);
            LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(labelWidth,
                    ViewGroup.LayoutParams.FILL_PARENT);
            
            leftCap.setLayoutParams(capLayout);
            countLabel.setLayoutParams(labelLayout);
            rightCap.setLayoutParams(new LinearLayout.LayoutParams(capWidth,
                    ViewGroup.LayoutParams.FILL_PARENT));
        }
    }

    private ImageView leftCap;
    private Button countLabel;
    private ImageView rightCap;
    
    private static String TAG = "NotificationBadge";
    private float density;
    
    // badge width used for counts of three or more digits.
    private int baseWidth;
    private int currentWidth;
    private static double BASE_SIZE_DP = 8.0;
}
