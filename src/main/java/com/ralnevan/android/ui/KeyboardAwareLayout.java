package com.ralnevan.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.ralnevan.android.utils.Logger;

/**
 * This class is a frame layout which has a simple onMeasure()
 * for determining whether the keyboard is currently visible
 *
 */
public class KeyboardAwareLayout extends FrameLayout
{
    public static interface VisibilityListener {
        void onVisibilityChanged(boolean isShowing);
    }

    private static final String TAG = KeyboardAwareLayout.class.getSimpleName();

    private Rect visibleFrame = new Rect();
    private boolean keyboardShown = false;

    private VisibilityListener listener = null;

    public KeyboardAwareLayout(Context context) {
        super(context);
    }

    /**
     * @param listener - the listener for the keyboard state
     */
    public final void setListener(VisibilityListener listener) {
        this.listener = listener;
    }

    /**
     * Override - onMeasure
     *
     * This is where we will manually compute whether the keyboard
     * is currently shown
     *
     */
    @Override
    protected void onMeasure(int w, int h){
        final int height = MeasureSpec.getSize(h);

        // update variables (get info about the screen)
        Activity activity = (Activity)this.getContext();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        final int top = visibleFrame.top;
        final int heightDiff = activity.getWindowManager().getDefaultDisplay().getHeight() - top - height;

        // is the keyboard shown?
        final boolean isShown = heightDiff > 100; // 100 is a magic number
        if(isShown != keyboardShown) {
            keyboardShown = isShown;
            Logger.i(TAG, "onMeasure: h="+height+", isShown="+isShown);

            // if we have listened
            if(listener != null) {
                listener.onVisibilityChanged(isShown);
            }
        }
        super.onMeasure(w, h);
    }
}
