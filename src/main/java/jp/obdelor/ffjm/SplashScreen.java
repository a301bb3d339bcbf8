/*
 * Shows a full-screen splash view over the activity as soon as it is constructed. It inflates the
 * layout, draws a raw image resource scaled to the visible window size as the background, fades
 * the view in over 500 ms and records when it started. Subclasses can change the layout, image and
 * background type through the protected getters, which the constructor calls before any subclass
 * fields are initialized. showProgress reveals the progress area later, and getStartTime lets
 * callers measure how long the splash has been shown.
 */
package jp.obdelor.ffjm;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import java.io.InputStream;

import jp.obdelor.a11000023.lite.R;
import jp.obdelor.webqroom.net.ImageBackground;

/**
 * スプラッシュ画面
 */
public class SplashScreen {

    protected View splashBackground;
    protected View splashView;

    protected Activity activity;
    private long startTime;

    /**
     * スプラッシュ画面を表示する。
     */
    public SplashScreen(Activity activity) {
        this.activity = activity;

        inflateSplash();

        Animation fadeIn = createFadeInAnimation();
        splashView.startAnimation(fadeIn);
        // Taken from the system clock in milliseconds, right after the fade-in starts.
        startTime = System.currentTimeMillis();
    }

    protected int getLayoutId() {
        return R.layout.wq_game_splash;
    }

    public void inflateSplash() {
        splashView = activity.getLayoutInflater().inflate(getLayoutId(), null);

        // The splash is added on top of the existing content, filling the parent.
        activity.addContentView(splashView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        setupBackground();
    }

    /**
     * スプラッシュ画面をフェードインさせるためのアニメーションを生成する。
     * 
     * @return アニメーション。
     */
    protected Animation createFadeInAnimation() {
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(500);
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        return fadeIn;
    }

    private void setupBackground() {
        splashBackground = splashView.findViewById(R.id.wq_gamesplashbg);
        InputStream opening = activity.getResources().openRawResource(getBackgroundResId());

        // Size comes from the visible display frame, which leaves out system bars; e.g. a frame
        // from (0,50) to (720,1280) gives 720 by 1230.
        int width = getScreenWidth();
        int height = getScreenHeight();
        ImageBackground.drawScaledBackground(splashBackground, width, height, opening, getBackgroundType());
    }

    private int getScreenWidth() {
        Rect globalRect = new Rect();
        final View decor = activity.getWindow().getDecorView();
        decor.getWindowVisibleDisplayFrame(globalRect);
        return globalRect.right - globalRect.left;
    }

    private int getScreenHeight() {
        Rect globalRect = new Rect();
        final View decor = activity.getWindow().getDecorView();
        decor.getWindowVisibleDisplayFrame(globalRect);
        return globalRect.bottom - globalRect.top;
    }

    protected int getBackgroundResId() {
        return R.drawable.game_splash;
    }

    protected int getBackgroundType() {
        // Passed unchanged to ImageBackground; subclasses override it to choose another type.
        return -1;
    }

    public void showProgress() {
        // The area is looked up on each call and only made visible; nothing here hides it again.
        View progressArea = splashView.findViewById(R.id.wq_boot_progress_area);
        progressArea.setVisibility(View.VISIBLE);
    }

    public long getStartTime() {
        return startTime;
    }
}
