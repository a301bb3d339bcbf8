/*
 * Static helpers that size and skin buttons from the activity's app config. One helper sets a
 * fixed background. Another sets the logo as background and widens the button so the image keeps
 * its aspect ratio at the button's current height. The third builds RelativeLayout params with
 * pixel sizes rounded from floats.
 */
package jp.obdelor.webqroom.net;

import android.graphics.BitmapFactory;
import android.widget.Button;
import android.widget.RelativeLayout;

import jp.obdelor.webqroom.BaseGameActivity;

public class ButtonUtils {

    public static void applyBackground(
            BaseGameActivity activity, Button button) {
        button.setBackgroundResource(activity.getAppConfig().getCommunityButtonResId());
    }

    public static void applyBackgroundFitWidth(
            BaseGameActivity activity, Button button) {
        // Apply background resource
        int resId = activity.getAppConfig().getLogoResId();
        button.setBackgroundResource(resId);

        // Get width and height of background image
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource fills only outWidth and outHeight and
        // allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(activity.getResources(), resId, options);
        int width = options.outWidth;
        int height = options.outHeight;

        // Adjust width to fit to height of button
        float factor = button.getHeight() / (float) height;
        button.setWidth(Math.round(factor * width));
    }

    public static RelativeLayout.LayoutParams createLayoutParams(
            float width, float height) {
        // Both MATCH_PARENT values are overwritten at once, and each float is rounded, so 10.5
        // becomes 11.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.width = Math.round(width);
        params.height = Math.round(height);
        return params;
    }


}
