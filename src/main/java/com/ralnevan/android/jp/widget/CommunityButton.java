/*
 * A square image button that opens the platform overlay when tapped, with a notification badge
 * image stacked over its upper-right area. The constructor adds the button and the badge as
 * children, pins the view to the top left, hides the badge and loads the badge drawable by
 * resource name. The size field drives all layout: applyGravity and layoutViews both read it.
 * setSize reruns only layoutViews, so applyGravity must be called again after setSize for the
 * outer layout params to use the new size.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnevan.android.Platform;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;

public final class CommunityButton extends RelativeLayout
{
    public CommunityButton(Context context)
    {
        super(context);
        
        communityButton = new ImageButton(context);
        addView(communityButton);
        
        badgeView = new ImageView(context);
        addView(badgeView);
        
        // Runs while size is still 0, so the view's own layout params are 0 by 0 until
        // applyGravity is called again after setSize.
        applyGravity(Gravity.TOP_LEFT);
        
        hideBadge();

            // badge image
            Resources resources = context.getResources();
            // The badge drawable is resolved by name at run time. A failed lookup is caught and
            // logged, and the badge is left without a background.
            try {
                badgeView.setBackgroundDrawable(resources.getDrawable(resources.getIdentifier("ralnevan_notification_badge_n_community",
                    "drawable", context.getPackageName())));
            } catch (Exception e) {
                Logger.error(TAG, "failed to find ralnevan_notification_badge_n_community.png");
            }
        
        // A tap opens the overlay with an empty dismiss callback; an SDKException is only printed,
        // with no other feedback.
        communityButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View arg0) {
               
                    try {
                        Platform.getInstance().showOverlay(new Service.OnDialogComplete() {
                            public final void onDismiss() {
                            }
                        });
                      
                    } catch (SDKException e) {
                        e.printStackTrace();
                    }
                
            }
        });
        
        layoutViews();
    }
    
    public final void setSize(int size) {
        this.size = size;
        layoutViews();
    }
    
    public static enum Gravity {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }
    
    /**
     * Replaces this view's layout params with size-by-size RelativeLayout params aligned to the
     * chosen corner. Any value not matched by a case, TOP_LEFT included, takes the top-left
     * default.
     */
    public final void applyGravity(Gravity gravity) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);

        switch ( gravity ) {

            case BOTTOM_LEFT:
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;

            case BOTTOM_RIGHT:
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;

            case TOP_RIGHT:
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;

            default:
                // default case/TOP_LEFT default position is upper left.
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
        }

        setLayoutParams(params);
    }
    
    /**
     * Korea always uses the basic theme regardless of the argument, and Japan honors the argument.
     * In any other region nothing is applied and the button keeps its current background.
     */
    public final void setTheme( String theme ) {
        if ( Platform.isKorea() ) {
            applyThemeDrawable("basic");
        } else if ( Platform.isJapan() ) {
            applyThemeDrawable(theme);
        }
    }
    
    /**
     * Maps gray, blue and dark, case-insensitively, to their drawables; basic, unknown names and
     * null all give ralnevan_community_basic. A failed resource lookup is logged rather than
     * thrown.
     */
    private void applyThemeDrawable( String theme ) {
        
        String drawableId = "ralnevan_community_basic";    
        
        if (theme != null){             //validate theme
        if(theme.equalsIgnoreCase("gray")) {
            drawableId = "ralnevan_community_gray";
        }
        else if(theme.equalsIgnoreCase("blue")) {
            drawableId = "ralnevan_community_blue";
        }
        else if(theme.equalsIgnoreCase("dark")) {
            drawableId = "ralnevan_community_dark";
        }
        else if(theme.equalsIgnoreCase("basic")) {
            //No-op as drawableId has already been intialized
        }
        else{
            Logger.warn(TAG, "Invalid theme. Automatically choose basic.");
            //No-op as drawableId has already been intialized
        }
        } else {
            Logger.verbose(TAG, "Theme is null. Automatically choose basic.");
            //No-op as drawableId has already been intialized
        }
        
        Resources resources = getContext().getResources();
        try {
            communityButton.setBackgroundDrawable(resources.getDrawable(resources.getIdentifier(drawableId,
                "drawable", getContext().getPackageName())));
        } catch (Exception e) {
            Logger.error(TAG, "failed to find "+drawableId+".png");
        }
    }
    
    /**
     * The button fills the whole view. The badge is a square 63 percent of size, inset 5 percent
     * from the top and from the right. Example: size 100 gives a 63 by 63 badge with a top margin
     * of 5 and a left margin of 100 - 63 - 5 = 32.
     */
    private void layoutViews() {
        // layout communityButton
        communityButton.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        
        // position and size badgeView
        int badgeWidth = (int) Math.floor(this.size * .63);
        int badgeHeight = badgeWidth;
        int badgeTop = (int) Math.floor(this.size * .05);
        int badgeLeft = (int) (Math.floor(this.size - badgeWidth) - Math.floor(this.size * .05));
        RelativeLayout.LayoutParams badgeLayout = new RelativeLayout.LayoutParams(badgeWidth,
                badgeHeight);
        badgeLayout.setMargins(badgeLeft, badgeTop, 0, 0);
        this.badgeView.setLayoutParams(badgeLayout);
    }
    
    public final void showBadge() {
        badgeView.setVisibility(View.VISIBLE);
    }
    
    public final void hideBadge() {
        // INVISIBLE rather than GONE, so the badge keeps its layout space and showBadge does not
        // shift anything.
        badgeView.setVisibility(View.INVISIBLE);
    }

    public final int getBadgeVisibility() { return badgeView.getVisibility(); }
    
    /**
     * Edge length in pixels for the outer params and the badge geometry; it stays 0 until setSize.
     */
    private int size;
    private ImageButton communityButton;
    private ImageView badgeView;
    
    private static String TAG = "CommunityButton";
}
