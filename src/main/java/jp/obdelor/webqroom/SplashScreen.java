/*
 * Shows a full-screen splash view over the activity content, fades it in over 500 ms and records
 * when it started. The constructor inflates the layout and adds it to the activity. It then draws
 * a scaled background from a raw resource that the subclass picks through getBackgroundResId(),
 * together with getBackgroundColor(). Callers then show or hide the progress area, and either hide
 * the view or remove it from its parent when done.
 */
package jp.obdelor.webqroom;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import java.io.InputStream;

import jp.obdelor.webqroom.net.ImageBackground;

/**
 * Class representing splash screen view
 */
public abstract class SplashScreen {
    protected View splashView;
    protected View splashBackground;
    protected BaseGameActivity host;
    private long startTime;

    public SplashScreen(BaseGameActivity host) {
        this.host = host;
        // This runs from the constructor, so subclass overrides of getLayoutResId,
        // getBackgroundResId and getBackgroundColor run before the subclass's own fields are
        // initialized.
        inflateView();

        // Shows the game splash screen
        Animation animation = createFadeInAnimation();
        splashView.startAnimation(animation);
        // The time is taken as the fade-in starts, so callers can measure how long the splash has
        // been on screen.
        startTime = System.currentTimeMillis();
    }

    protected int getLayoutResId() {
        return R.layout.wq_game_splash;
    }

    public void inflateView() {
        splashView = host.getLayoutInflater().inflate(getLayoutResId(), null);
        host.addContentView(splashView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        setUpBackground();
    }

    protected Animation createFadeInAnimation() {
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        return animation;
    }

    protected void setUpBackground() {
        splashBackground = splashView.findViewById(R.id.wq_gamesplashbg);
        InputStream input = host.getResources().openRawResource(getBackgroundResId());
        // The screen size is truncated to whole pixels before scaling the background.
        int width = (int) host.getScreenWidth();
        int height = (int) host.getScreenHeight();
        ImageBackground.drawScaledBackground(splashBackground, width, height, input, getBackgroundColor());
    }

    protected int getBackgroundColor() {
        return Color.BLACK;
    }

    protected abstract int getBackgroundResId();

    public void showProgress() {
        splashView.findViewById(R.id.wq_boot_progress_area).setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        // INVISIBLE keeps the progress area's space in the layout, so the splash does not reflow
        // the way it would with GONE.
        splashView.findViewById(R.id.wq_boot_progress_area).setVisibility(View.INVISIBLE);
    }

    public long getStartTime() {
        return startTime;
    }

    public void hide() {
        // hide keeps the view attached; removeFromParent detaches it and requires that it still
        // has a ViewGroup parent.
        splashView.setVisibility(View.GONE);
    }

    public void removeFromParent() {
        ((ViewGroup) splashView.getParent()).removeView(splashView);
    }
}
