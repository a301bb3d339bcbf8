/*
 * Provides a dialog base that centres a WebView in a white rounded panel over a dimmed full-window
 * overlay. A close button sits at the panel's top-right corner and a loading spinner in its
 * middle. The theme is chosen in the constructor from whether the host activity is fullscreen, and
 * the dialog window's fullscreen flag is cleared in onStart and restored in onStop. layoutContent
 * builds the views; until it runs, contentLayout and closeButton stay null. setCancelable drives
 * the close button, overlay taps, outside touches and the back key together.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.jp.widget.LoadingSpinner;
import com.ralnevan.android.utils.Logger;

/**
 * Base dialog class for all other dialogs to derive<br>
 * 
 */
public class BaseDialog extends Dialog {

    /**
     * size for small dialog.
     */
    protected static float[]      smallSizes     = new float[] { 280, 440 };

    /**
     * size for large dialog.
     */
    protected static float[]      largeSizes     = new float[] { 560, 880 };

    /**
     * web view dialog.
     */
    protected WebView             webView;

    /**
     * webview dialog's content layout.
     */
    protected RelativeLayout      contentLayout;

    /**
     * webview dialog's background layout.
     */
    protected RelativeLayout      overlayLayout;

    /**
     * webview dialog's progress view.
     */
    protected LoadingSpinner      progressView;

    /**
     * webview dialog's close button.
     */
    protected ImageButton         closeButton;

    /**
     * webview dialog's title layout.
     */
    protected LinearLayout         titleLayout    = null;

    /**
     * the flag indicating the webview is cancelable or not.
     */
    protected boolean             cancelable     = false;

    /**
     * the flag indicating that the dialog window was fullscreen or not.
     */
    protected boolean             wasFullscreen  = false;

    /**
     * close button icon.
     */
    protected int    closeIconResId;

    /**
     * 
     * @param context
     *            dialogContext
     */
    public BaseDialog(final Context context) {
        // The theme must be known before the superclass constructor runs, so it comes from a
        // static helper.
        super(context, getDialogTheme(context));
        // getIdentifier looks the drawable up by name in the host app's package and yields 0 if it
        // is absent.
        this.closeIconResId = context.getResources().getIdentifier("ralnevan_close_circle", "drawable",
                context.getPackageName());
        this.progressView = new LoadingSpinner(context);
        // The spinner starts hidden; setProgressVisible toggles it once layoutContent has placed
        // it.
        this.progressView.setVisibility(android.view.View.INVISIBLE);
    }

    /**
     *
     * @return dialog theme as int
     * @param context
     *            dialogContext
     */
    private static int getDialogTheme(final Context context) {
        final String CLASS_NAME = "JPBaseDialog";
        final int defaultTheme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;

        Activity activity = null;
        try {
            // A context that is not an Activity falls back to the fullscreen translucent theme.
            activity = (Activity) context;
        } catch (ClassCastException e) {
            Logger.error(CLASS_NAME, "Received context is not a activity.", e);
            return defaultTheme;
        }

        if (activity.getWindow() == null) {
            Logger.warn(CLASS_NAME, "Parent activity is not visible.");
            return defaultTheme;
        }

        final int activityFlag = activity.getWindow().getAttributes().flags;
        // Only the FLAG_FULLSCREEN bit of the activity window decides the theme. If it is set, or
        // there is no window, the fullscreen variant is used; if it is clear, the plain
        // translucent one is used.
        final boolean isFullscreen = (activityFlag & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        if (isFullscreen) {
            Logger.debug(CLASS_NAME, "The parent of Dialog is fullscreen.");
            return defaultTheme;
        } else {
            Logger.debug(CLASS_NAME, "The parent of Dialog is not fullscreen.");
            return android.R.style.Theme_Translucent_NoTitleBar;
        }
    }

    /**
     * Little helper function that padds the webview with a close button
     * 
     * @param webView
     *            webview to be used
     * @param sizes
     *            sizes of the dialog for portrait orientation
     */
    protected final void layoutContent(final WebView webView, final float[] sizes) {

        Display display = this.getWindow().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float density = metrics.density;
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // In portrait the pair is used as width then height; in landscape it is swapped, so the
        // dialog's long side follows the screen's long side.
        float dialogWidth = (width < height) ? sizes[0] : sizes[1];
        float dialogHeight = (width < height) ? sizes[1] : sizes[0];

        // Example: small sizes in portrait at density 2.0 give 280*2+0.5+4 = 564.5 wide and
        // 440*2+0.5+4 = 884.5 high, truncated to 564 and 884 pixels. The extra 4 pixels match the
        // 2-pixel margins set around the WebView below. Non-positive values reach the layout
        // params unchanged.
        if (dialogWidth > 0)
            dialogWidth = (dialogWidth * density + 0.5f) + 4f;
        if (dialogHeight > 0)
            dialogHeight = (dialogHeight * density + 0.5f) + 4f;

        this.contentLayout = new RelativeLayout(this.getContext());
        this.contentLayout.setLayoutParams(new RelativeLayout.LayoutParams((int) dialogWidth, (int) dialogHeight));
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFFFFFFF, 0xFFFFFFFF });
        gradientDrawable.setCornerRadius(4);
        gradientDrawable.setStroke(2, 0xFFFFFFFF);
        this.contentLayout.setBackgroundDrawable(gradientDrawable);
        // Id 1 is what the close button's ALIGN_RIGHT and ALIGN_TOP rules refer to, so changing it
        // means changing those rules too.
        this.contentLayout.setId(1);

        this.overlayLayout = new RelativeLayout(this.getContext());
        this.overlayLayout.setGravity(Gravity.CENTER);
        this.overlayLayout.setBackgroundColor(0x99000000);
        this.overlayLayout.addView(this.contentLayout);

        // Taps on the dimmed area cancel the dialog only while cancelable is true.
        this.overlayLayout.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                if (cancelable) {
                    BaseDialog.this.cancel();
                }
            }
        });

        this.addContentView(this.overlayLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        this.closeButton = new ImageButton(this.getContext());
        this.closeButton.setImageResource(closeIconResId);
        this.closeButton.setAdjustViewBounds(true);
        this.closeButton.setMaxHeight(this.dpToPixels(70));
        this.closeButton.setMaxWidth(this.dpToPixels(70));
        this.closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.closeButton.setBackgroundResource(0);
        // Visibility is taken from cancelable at layout time; later setCancelable calls update it.
        this.closeButton.setVisibility(this.cancelable ? android.view.View.VISIBLE : android.view.View.INVISIBLE);

        this.closeButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                BaseDialog.this.cancel();
            }
        });

        RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 1);
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
        // The negative top and right margins shift the button up and out past the panel's
        // top-right corner, so it overlaps the panel's edge.
        closeButtonLayoutParams.setMargins(0, this.dpToPixels(-30), this.dpToPixels(-30), 0);

        this.overlayLayout.addView(this.closeButton, closeButtonLayoutParams);

        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // The 2-pixel margin keeps the panel's white stroke and rounded corners visible around the
        // WebView.
        l.setMargins(2, 2, 2, 2);
        webView.setLayoutParams(l);
        this.contentLayout.addView(webView);

        // The spinner is a 40 dp square centred in the panel; it is added last, so it draws above
        // the WebView.
        int progressSize = (int) (density * 40);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(progressSize, progressSize);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        this.progressView.setLayoutParams(p);
        this.contentLayout.addView(this.progressView);
    }

    /**
     * 
     * @param dp
     *            The density-independent pixel value.
     */
    private int dpToPixels(final float dp) {
        // Scales relative to a density of 1.5 rather than 1.0. With density 3.0, 70 dp gives 70*2
        // = 140 pixels; with 1.5, it gives 70.
        float r = this.getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * (double) (r / 1.5f));
    }

    /**
     * 
     * @param cancelable
     *            Set cancelable state of dialog.
     */
    @Override
    public void setCancelable(final boolean cancelable) {
        this.cancelable = cancelable;
        // closeButton is null until layoutContent runs; the flag is still stored and applied when
        // the button is built.
        if (this.closeButton != null) {
            if (this.cancelable) {
                this.closeButton.setVisibility(android.view.View.VISIBLE);
            } else {
                this.closeButton.setVisibility(android.view.View.INVISIBLE);
            }
        }
        // always set cancelable on touch outside the same as dialog
        this.setCanceledOnTouchOutside(cancelable);

        // The superclass call keeps back-key cancelling in step with the same flag.
        super.setCancelable(cancelable);
    }

    /**
     * @param visible
     *            The show/hide boolean signal for progress view.
     */
    protected final void setProgressVisible(final boolean visible) {
        // INVISIBLE rather than GONE keeps the spinner's place in the layout while it is hidden.
        this.progressView.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
    }

    /**
     * Clears the fullscreen flag of the dialog window while the dialog is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        final String CLASS_NAME = "JPBaseDialog";

        final Window w = this.getWindow();
        if (w == null) {
            Logger.debug(CLASS_NAME, "The dialog's activity is not visual.");
        } else {
            final int attributeFlag = w.getAttributes().flags;
            // wasFullscreen records whether this call cleared the flag, so onStop restores the
            // flag only in that case.
            this.wasFullscreen = (attributeFlag & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
            if (this.wasFullscreen) {
                w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                Logger.debug(CLASS_NAME, "Dialog sets window as not-fullscreen.");
            }
        }
    }

    /**
     * Restores the fullscreen flag of the dialog window when the dialog stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        final String CLASS_NAME = "JPBaseDialog";

        final Window w = this.getWindow();
        if (w == null) {
            Logger.debug(CLASS_NAME, "The dialog's activity is not visual.");
        } else {
            if (this.wasFullscreen) {
                w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                Logger.debug(CLASS_NAME, "Dialog sets window as fullscreen.");
                // The flag is reset so a later stop without a matching clear adds nothing.
                this.wasFullscreen = false;
            }
        }
    }

    /**
     * 
     * @return the sizes for a large dialog
     */
    public static float[] getLargeSizes() {
        // Returns the shared array itself, so writes through it change the sizes for every later
        // large dialog.
        return largeSizes;
    }

    /**
     * Shows the dialog only while its activity is still running; otherwise the dialog is cancelled.<br>
     * The base context of the dialog must be an Activity.
     */
    @Override
    public void show() {
        // getContext is cast to ContextWrapper to reach the context the dialog was built on; a
        // base context that is not an Activity throws instead of showing.
        Context context = ((ContextWrapper) this.getContext()).getBaseContext();

        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (activity != null && !activity.isFinishing()) {
                super.show();
            } else {
                // A finishing activity gets a cancel instead of a shown dialog.
                this.cancel();
            }
        } else {
            throw new IllegalStateException("Context type is not Activity");
        }
    }
}
