/*
 * Base for a panel that slides in from the right edge and slides back out when the user lifts a
 * finger on its touch view. Subclasses must set host, touchView and slideView before slideOut() is
 * called. slideOut() starts the slide-in animation at once and installs a touch listener. The
 * first ACTION_UP starts the slide-out. When that animation ends, the panel is removed from its
 * parent and the callback runs.
 */
package jp.obdelor.webqroom;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
* Class representing panel that slides in from the right
*/
public abstract class SlidePanel {
    protected BaseGameActivity host;
    protected View touchView;
    protected View slideView;

    public void slideOut(final Runnable callback) {
        touchView.setOnTouchListener(new View.OnTouchListener() {
            // Stops repeated taps from restarting the slide-out, which would remove the view and
            // run the callback more than once.
            private boolean started;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!started) {
                        Animation animation = slideOutAnimation();
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ((ViewGroup) slideView.getParent()).removeView(slideView);
                                callback.run();
                            }
                        });
                        slideView.startAnimation(animation);
                        started = true;
                    }
                }
                // Every touch is consumed, including those during the slide-in, so none reach
                // views beneath the panel.
                return true;
            }
        });
        slideView.startAnimation(slideInAnimation());
    }

    protected Animation slideInAnimation() {
        // Moves from one screen width to the right of its laid-out position back to that position
        // over 500 ms.
        Animation animation = new TranslateAnimation(host.getScreenWidth(), 0, 0, 0);
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        return animation;
    }

    protected Animation slideOutAnimation() {
        // Mirrors the slide-in: from the laid-out position to one screen width to the right over
        // 500 ms, after which onAnimationEnd removes the view.
        Animation animation = new TranslateAnimation(0, host.getScreenWidth(), 0, 0);
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        return animation;
    }
}
