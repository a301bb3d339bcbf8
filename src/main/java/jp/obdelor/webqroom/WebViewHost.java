/*
 * Abstract base that ties a WebView to the view showing it and to a loading overlay. The
 * constructor configures the WebView, installs the page and chrome clients that subclasses supply
 * through createWebClient and createChromeHelper, and hides the overlay. Afterwards, showOverlay
 * marks the overlay as wanted, and each new picture the WebView draws hides it again.
 * overlayVisible remembers whether the overlay is wanted while the content is hidden, so
 * setViewVisibility can bring it back. Loads pass a network check and record the requested URL;
 * the INIT, SHOWN or HIDDEN state is only recorded for callers.
 */
package jp.obdelor.webqroom;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebView.PictureListener;

import java.lang.reflect.Method;

/**
 * 内蔵ブラウザのホスト
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class WebViewHost {

    private static final String TAG = WebViewHost.class.getSimpleName();

    /**
     * 隠れ状態
     */
    public static enum ViewState {
        INIT, SHOWN, HIDDEN
    };

    protected BaseGameActivity host;
    protected View contentView;
    protected WebView webView;
    protected View overlayView;

    // ページ読み込みをうけもつWebViewClient
    protected LoadingWebViewClient webClient;

    // Chormeに必要な処理をうけもつ WebChromeClient
    protected WebChromeHelper chromeClient;

    /** 現在のURL */
    private String currentUrl;

    /** 現在の隠れ状態 */
    protected ViewState state = ViewState.INIT;

    /** オーバーレイが有効か否か */
    private boolean overlayVisible;

    /**
     * コンストラクタ
     * 
     * @param host 内蔵ブラウザを内包するアクティビティ
     * @param contentView 内容を表示するビュー
     * @param webView 内蔵ブラウザ
     * @param overlay 読み込み中に重ねて表示するビュー
     */
    public WebViewHost(BaseGameActivity host, View contentView, WebView webView, View overlay) {
        this.host = host;
        this.contentView = contentView;
        this.webView = webView;
        this.overlayView = overlay;

        // configureWebView runs inside this constructor, so the create methods a subclass
        // overrides execute before the subclass's own field initialisers and must not rely on
        // those fields.
        configureWebView(webView);

        hideOverlay();
    }

    /**
     * ブラウザの設定
     */
    protected void configureWebView(WebView view) {
        // 縦、横スクロールと、スクロールバーのセットアップ
        view.setVerticalScrollbarOverlay(true);
        // Scrollbars overlay the content instead of taking space, and only vertical scrolling
        // shows a bar.
        view.setHorizontalScrollbarOverlay(true);
        view.setVerticalScrollBarEnabled(true);
        view.setHorizontalScrollBarEnabled(false);

        // JavaScriptを有効にする。
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setPluginState(PluginState.ON);

        // ロングタップを無効にする
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            // Long taps are disabled only above FROYO, that is from API level 9.
            view.setLongClickable(false);
        }

        // WebViewClientを設定
        webClient = createWebClient();
        // webClient and chromeClient are assigned here and later used by resetClient, the load
        // methods and the listener setters, so an override of configureWebView has to set them
        // too.
        view.setWebViewClient(webClient);
        // Chormeの設定
        chromeClient = createChromeHelper();
        view.setWebChromeClient(chromeClient);
        // ローディングオーバーレイの隠蔽処理
        view.setPictureListener(createPictureListener());
    }

    /**
     * WebViewClientをリセットする
     */
    public void resetClient() {
        webClient.attachCommands();
    }

    /**
     * オーバーレイの隠蔽処理
     */
    public PictureListener createPictureListener() {
        return new PictureListener() {
            @Override
            public void onNewPicture(WebView view, Picture picture) {
                hideOverlay();
            }
        };
    }

    /**
     * URLを読み込む
     * 
     * @param url URL
     */
    public void loadUrl(String url) {
        loadUrl(url, false, false);
    }

    /**
     * URLを読み込む
     * 
     * @param url URL
     * @param clearCache キャッシュを削除する
     * @param includeDiskFiles ディスクのキャッシュを削除する
     */
    public void loadUrl(String url, boolean clearCache, boolean includeDiskFiles) {
        loadUrlWithListener(url, null, clearCache, includeDiskFiles);
    }

    /**
     * URLを読み込みページ状態のリスナを設定する
     * 
     * @param url URL
     * @param listener ページの状態変更を受け取るリスナ
     */
    public void loadUrlWithListener(String url, final LoadingWebViewClient.PageEventListener listener) {
        loadUrlWithListener(url, listener, false, false);
    }

    /**
     * URLを読み込みページ状態のリスナを設定する
     * 
     * @param url URL
     * @param listener ページの状態変更を受け取るリスナ
     * @param clearCache キャッシュを削除する
     * @param includeDiskFiles ディスクのキャッシュを削除する
     */
    public void loadUrlWithListener(final String url, final LoadingWebViewClient.PageEventListener listener,
            final boolean clearCache, final boolean includeDiskFiles) {
        // When the check fails nothing happens: no listener is added, the cache is kept and
        // currentUrl is unchanged.
        if (AppUtils.checkNetworkOrPrompt(host)) {
            if (listener != null) {
                // The wrapper removes itself on the first onPageFinished it receives, so the
                // caller's listener hears one finish only, which may belong to a different page if
                // another load finishes first.
                webClient.addPageListener(new LoadingWebViewClient.PageEventListener() {

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        listener.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        webClient.removePageListener(this);
                        listener.onPageFinished(view, url);
                    }

                });
            }

            if (clearCache) {
                // clearCache(true) also deletes disk cache files, while false clears only the
                // memory cache.
                webView.clearCache(includeDiskFiles);
            }

            // Holds the requested URL, set before loading; redirects, reload and goBack don't
            // change it.
            currentUrl = url;
            webView.loadUrl(url);
        }
    }

    /**
     * 現在のURLを取得する
     */
    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * WebViewを再読み込み
     */
    public void reload() {
        if (AppUtils.checkNetworkOrPrompt(host)) {
            webView.reload();
        }
    }

    /**
     * ブラウザの履歴で戻れるかどうか
     */
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    /**
     * ブラウザの履歴で戻る
     */
    public void goBack() {
        webView.goBack();
    }

    /**
     * 表示済み状態をマークする
     */
    public void markShown() {
        state = ViewState.SHOWN;
    }

    /**
     * 隠れ状態をマークする
     */
    public void markHidden() {
        state = ViewState.HIDDEN;
    }

    /**
     * オーバーレイビューを表示する
     */
    public void showOverlay() {
        // If the content is hidden the overlay stays hidden, but the flag is still set, so
        // setViewVisibility shows the overlay once the content is visible.
        if (contentView.getVisibility() == View.VISIBLE) {
            overlayView.setVisibility(View.VISIBLE);
        }

        overlayVisible = true;
    }

    /**
     * オーバーレイビューの表示を隠す
     */
    public void hideOverlay() {
        // INVISIBLE keeps the overlay's layout space, unlike GONE.
        overlayView.setVisibility(View.INVISIBLE);

        overlayVisible = false;
    }

    public WebView getWebView() {
        return webView;
    }

    public View getOverlayView() {
        return overlayView;
    }

    public ViewState getState() {
        return state;
    }

    public void setViewVisibility(int visibility) {
        contentView.setVisibility(visibility);
        // With the overlay wanted, GONE hides both views and a later VISIBLE shows both again; if
        // it isn't wanted, VISIBLE leaves the overlay as it was.
        if (visibility == View.VISIBLE) {
            if (overlayVisible) {
                overlayView.setVisibility(View.VISIBLE);
            }
        } else {
            overlayView.setVisibility(visibility);
        }
    }

    public void setAnimation(Animation animation) {
        // The same Animation on both views keeps the overlay moving with the content.
        contentView.setAnimation(animation);
        overlayView.setAnimation(animation);
    }

    /**
     * WebViewの動作を停止する
     */
    public void pauseWebView() {
        try {
            // onPause is looked up by name at run time; where WebView has no public onPause,
            // getMethod throws and the call does nothing.
            Method pause = WebView.class.getMethod("onPause");
            pause.invoke(webView);
        } catch (Throwable e) {
            // 失敗は無視する
        }
    }

    /**
     * WebViewの動作を再開する
     */
    public void resumeWebView() {
        try {
            // Same run-time lookup as pauseWebView, for onResume.
            Method resume = WebView.class.getMethod("onResume");
            resume.invoke(webView);
        } catch (Throwable e) {
            // 失敗は無視する
        }
    }

    /**
     * ChromeListenerの登録
     */
    public void setChromeListener(WebChromeHelper.ChromeEventListener listener) {
        chromeClient.setAlertListener(listener);
    }

    /**
     * PageListener登録
     */
    public void setPageListener(LoadingWebViewClient.PageEventListener listener) {
        webClient.addPageListener(listener);
    }

    /**
     * ブラウザに設定するWebViewClientの取得
     */
    protected abstract LoadingWebViewClient createWebClient();

    /**
     * ブラウザに設定するChromeClientの取得
     */
    protected abstract WebChromeHelper createChromeHelper();
}
