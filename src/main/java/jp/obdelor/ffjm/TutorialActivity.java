package jp.obdelor.ffjm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import jp.obdelor.a11000023.lite.R;
import jp.obdelor.webqroom.AppUtils;
import jp.obdelor.webqroom.v1.V1WebqroomActivity;

public class TutorialActivity extends Activity {
    private WebView webView;
    private WebViewClient webViewClient;
    private View loadingView;
    protected ViewFlipper flipper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once the tutorial was finished, the game starts at once.
        if (TutorialPrefs.getInstance().isTutorialEnd(this)) {
            launchWebqroom();
            finish();
            return;
        }
        setupViews();
        // The tutorial page is the base URL plus /_ffjm_top, the same path for which FfjmWebClient
        // shows the community button.
        String tutorialUrl = new Ffjm().buildBaseUrl(this) + "/_ffjm_top";
        this.webView.loadUrl(tutorialUrl);
        // The loading view is added after the flipper so it sits above it, and is shown at once
        // until the WebView draws.
        addLoadingView();
        showLoading();
    }

    private void launchWebqroom() {
        Intent intent = new Intent(this, V1WebqroomActivity.class);
        startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setupViews() {
        flipper = (ViewFlipper) this.getLayoutInflater().inflate(R.layout.ffjm_start_tutorial, null);
        this.addContentView(flipper, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        flipper.findViewById(R.id.ffjm_tutorial_view);
        webView = (WebView) findViewById(R.id.ffjm_start_tutorial_webview);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // 45 dp converted to pixels, e.g. density 2.0 gives a top margin of 90 px.
        final int marginTopHeight = Math.round(45.0F * getResources().getDisplayMetrics().density);
        layoutParams.topMargin = marginTopHeight;
        webView.setLayoutParams(layoutParams);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollbarOverlay(true);

        // createLoadingView attaches this same client to the loading WebView, so both WebViews get
        // the script and the end-URL check.
        webViewClient = new WebViewClient() {

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;
                // Only this exact URL is intercepted; returning false for every other URL lets the
                // WebView load it itself.
                if (url.equals("ffjm:///login_from_tutorial")) {
                    // webView here is the activity's tutorial WebView field, not necessarily the
                    // view the URL came from.
                    webView.stopLoading();
                    TutorialPrefs.getInstance().setTutorialEnd(TutorialActivity.this, true);
                    launchWebqroom();
                    finish();
                    result = true;
                }
                return result;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The script always goes into the tutorial WebView, whichever WebView finished; it
                // defines window.ffjm.loginFromTutorial, which navigates to the URL intercepted
                // above.
                webView.loadUrl("javascript:"
                        + "if(!window.ffjm){window.ffjm={};}window.ffjm.loginFromTutorial=function(){location.href='ffjm:///login_from_tutorial';}");
                // Flushes WebView cookies after every finished page.
                CookieSyncManager.getInstance().sync();
            }
        };
        webView.setWebViewClient(webViewClient);

        // The first drawn picture hides the loading view; later pictures set GONE again with no
        // visible change.
        webView.setPictureListener(new WebView.PictureListener() {
            @Override
            public void onNewPicture(WebView view, Picture picture) {
                hideLoading();
            }
        });

        loadingView = createLoadingView();
    }

    private void addLoadingView() {
        loadingView = createLoadingView();
        if (loadingView != null) {
            this.addContentView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Added invisible so its content can start loading, then made visible by showLoading
            // in onCreate.
            loadingView.setVisibility(View.INVISIBLE);

            loadLoadingContent(loadingView);
        }
    }

    private View createLoadingView() {
        View loadingView = this.getLayoutInflater().inflate(R.layout.wq_loading, null);
        AppUtils.enableSoftwareLayer(loadingView);
        WebView webView = (WebView) loadingView.findViewById(R.id.wq_loading_webview);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setLongClickable(false);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setAppCacheEnabled(false);
        return loadingView;
    }

    private void loadLoadingContent(View loadingView) {
        WebView webView = (WebView) loadingView.findViewById(R.id.wq_loading_webview);
        Ffjm ffjm = new Ffjm();
        // A fresh Ffjm config object supplies the loading URL.
        String url = ffjm.getLoadingUrl();

        // Images are wrapped in a page that scales them to the screen width
        if (url.endsWith(".gif") || url.endsWith(".jpg") || url.endsWith(".png")) {
            // Extensions are matched case-sensitively and only these three; e.g. a .PNG or .jpeg
            // URL is loaded directly instead.
            String html = "<!DOCTYPE html><html>" +
                    "<head><meta name=\"viewport\" content=\"width=device-width\" /><style type=\"text/css\">" +
                    "body { margin: 0; background-color: black; }" +
                    " img { width: 100%; }</style></head><body>" + "<img src=\"" + url +
                    "\" /></body></html>";
            // With the asset folder as base URL, a relative image URL resolves against the app's
            // assets.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", null, null);
        }
        else {
            webView.loadUrl(url);
        }
    }

    protected void showLoading() {
        // loadingView must already exist; showLoading and hideLoading only toggle its visibility.
        loadingView.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

}
