/*
 * Plays SWF movies in a PlayerView that sits, with a loading view, at the WebView's place inside a
 * FrameLayout, and fetches and parses them through a UrlCache. play() shows the loading view,
 * wraps the TouchConfig hooks so URLs resolve against baseUrl and movie commands reach the page,
 * then asks the cache to load. The cache calls deliver(), which starts the movie or shows the
 * error page. When playback completes or fails, finishPlayback() loads the next URL or hides the
 * player.
 */
package jp.obdelor.ffjm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import jp.telravan.ActionCallback;
import jp.telravan.ActionHandler;
import jp.telravan.Callback;
import jp.telravan.StringResolver;
import jp.telravan.TouchConfig;
import jp.telravan.cache.UrlCache;
import jp.b.a.render.MovieClip;
import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.norvetra.action.ActionLoadVariables;
import jp.b.a.swf.SwfCharacter;
import jp.telravan.player.util.StringUtils;
import jp.telravan.player.view.PlayerView;
import jp.obdelor.a11000023.lite.R;
import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.LoadingWebViewClient;
import jp.obdelor.webqroom.MenuOverlay;

public class SwfPlayerView implements UrlCache.Consumer<SwfCharacter> {
  private static final String LOG_TAG = SwfPlayerView.class.getSimpleName();

  private Activity activity;
  private String baseUrl;
  private MenuOverlay callbackHandler;
  private boolean useCache;
  private PlayerView flashView;
  private UrlCache<SwfCharacter> swfCache;
  private View loadingView;

  public PlayerView getFlashView() {
    return flashView;
  }

  public UrlCache<SwfCharacter> getSwfCache() {
    return swfCache;
  }

  public SwfPlayerView(BaseGameActivity activity, final MenuOverlay callbackHandler, FrameLayout layout, int cacheCapacity) {
    this.activity = activity;
    baseUrl = activity.getGameConfig().getBaseUrl();
    this.callbackHandler = callbackHandler;
    // A capacity of zero selects clearing mode, where the cache gets 10 slots and this class
    // empties it before each play and after each playback; any other value is used as the capacity
    // and the cache is not cleared here.
    useCache = (cacheCapacity == 0);

    Context application = activity.getApplicationContext();

    swfCache = new UrlCache<SwfCharacter>(useCache ? 10 : cacheCapacity, new UrlCache.Decoder<SwfCharacter>() {
      @Override
      public SwfCharacter decode(String url, byte[] data) {
        SwfCharacter character = null;
        try {
          // The parser is fetched from flashView each time decode runs, and the constructor
          // assigns flashView further down.
          character = flashView.getSWFParser().parse(new ByteArrayInputStream(data));
        } catch (IOException e) {
          // Unparsable data yields no character.
        }
        return character;
      }
    });

    // Add sleipnir loading view.
    WebView webView = callbackHandler.getWebView();
    // The end of the child list is the default, used when the WebView is not a direct child of
    // layout.
    int webViewIndex = layout.getChildCount();

    for (int i = 0, n = layout.getChildCount(); i < n; ++i) {
      if (layout.getChildAt(i) == webView) {
        webViewIndex = i;
        break;
      }
    }

    LayoutInflater inflater = activity.getLayoutInflater();
    // inflate with a root attaches the inflated views to layout, so the loading view is detached
    // from that parent and re-added at the WebView's index.
    inflater.inflate(R.layout.sleipnir_loading, layout);
    loadingView = activity.findViewById(R.id.ffjm_loading);
    ((ViewGroup) loadingView.getParent()).removeView(loadingView);
    layout.addView(loadingView, webViewIndex);
    loadingView.setVisibility(View.GONE);

    // Insert flashView to the below loadingView so that loadingView won't be affected.
    LinearLayout ll = new LinearLayout(application);
    // Create flash renderer.
    flashView = new PlayerView(application);
    flashView.setZOrderOnTop(true);
    flashView.setBackgroundColor(Color.BLACK);
    flashView.setVisibility(View.GONE);
    // Insert playerView at the WebView's position, keeping its vertical margins.
    LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) webView.getLayoutParams();
    // Copying the WebView's top and bottom margins keeps the player in the same vertical band as
    // the WebView.
    ps.topMargin = lp.topMargin;
    ps.bottomMargin = lp.bottomMargin;
    ll.addView(flashView, ps);

    // Inserting ll at the same index pushes loadingView one place later, so the order becomes ll,
    // loadingView, then the WebView if it was found.
    layout.addView(ll, webViewIndex, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    callbackHandler.setPageListener(new LoadingWebViewClient.PageEventListener() {
      @Override
      public void onPageFinished(WebView webView, String uri) {
      }

      @Override
      public void onPageStarted(WebView webView, String uri, Bitmap favicon) {
        // Any page load that starts in the WebView stops and hides the player before the overlay
        // is shown again.
        hide();
        callbackHandler.showOverlay();
      }
    });
  }

  public void stop() {
    swfCache.cancel();
    flashView.stop();
  }

  public void hide() {
    stop();
    flashView.setVisibility(View.GONE);
    if(loadingView != null) loadingView.setVisibility(View.GONE);
  }

  public void pause() {
    flashView.pause();
  }

  public void resume() {
    flashView.resume();
  }

  public void play(String url, TouchConfig config, String nextUrl, String errorPage) {
    loadingView.setVisibility(View.VISIBLE);

    // In clearing mode every play starts from an empty cache, so the movie is fetched and parsed
    // again.
    if (useCache) {
      swfCache.clear();
    }

    config = config.copy();
    // fConfig is the object whose hooks are replaced below, and deliver() later starts the movie
    // with it.
    final TouchConfig fConfig = config;

    // Fix relative URL with baseUrl.
    final ActionHandler previousHandler = config.frame;
    // When the movie asks to load a URL, a set nextUrl wins over the requested one; otherwise the
    // requested URL is resolved against baseUrl and passed to the old handler, or loaded in the
    // WebView if there was none.
    config.frame = new ActionHandler() {
      @Override
      public void handle(MovieClip sender, String url, ActionLoadVariables.HttpMethod method) {
        if (nextUrl != null) {
          navigate(StringUtils.resolveUrl(nextUrl, baseUrl));
        } else {
          String resolved = StringUtils.resolveUrl(url, baseUrl);
          if (previousHandler != null) {
            previousHandler.handle(sender, resolved, method);
          } else {
            navigate(resolved);
          }
        }
      }
    };

    // Resolve the URL; an unresolved URL handled by the page yields "".
    final StringResolver previousResolver = config.clipState;
    // Cases: a non-null answer from the old resolver is returned as it is; with no answer, a URL
    // that handleUrl accepts gives "" and any other URL gives null.
    config.clipState = new StringResolver() {
      @Override
      public String resolve(MovieClip sender, String url, ActionLoadVariables.HttpMethod method) {
        url = StringUtils.resolveUrl(url, baseUrl);

        String resolved = null;
        if (previousResolver != null) {
          resolved = previousResolver.resolve(sender, url, method);
        }

        if (resolved != null || !callbackHandler.handleUrl(url)) {
          return resolved;
        } else {
          return "";
        }
      }
    };

    final ActionCallback previousCallback = config.listener;
    // Always reports the command as handled; the old callback sees it first, and only an unclaimed
    // "JavaScript" command is run here.
    config.listener = new ActionCallback() {
      @Override
      public boolean handleCommand(RenderContext context, ActionFrame frame, String name, List<String> params) {
        if (previousCallback == null || !previousCallback.handleCommand(context, frame, name, params)) {
          if ("JavaScript".equals(name)) {
            callJavaScript(params);
          }
        }

        return true;
      }

      // Builds a javascript: URL that calls the window function named by a dotted path, with the
      // other params as arguments; for example, params "game.end", "a", "b" become
      // window[q(game)][q(end)](q(a), q(b)), where q is StringUtils.quote. An empty list does
      // nothing.
      private void callJavaScript(List<String> params) {
        if (params.size() == 0) return;

        StringBuilder script = new StringBuilder();

        script.append("javascript:window");
        // The -1 limit keeps empty segments, so "a." gives the parts "a" and an empty string.
        for (String part : params.get(0).split("\\.", -1)) {
          script.append('[').append(StringUtils.quote(part)).append(']');
        }
        script.append('(');
        String comma = "";

        for (int i = 1, n = params.size(); i < n; ++i) {
          script.append(comma).append(StringUtils.quote(params.get(i)));
          comma = ", ";
        }

        navigate(script.append(')').toString());
      }
    };

    // Stopping first ends the current playback and the cache's work before the new load begins.
    stop();
    // deliver() reads this array back by index, so the order config, nextUrl, errorPage must stay
    // as it is.
    swfCache.load(this, new Object[]{fConfig, nextUrl, errorPage}, url);
  }

  @Override
  public void deliver(Object[] context, String[] urls, UrlCache.Lookup<SwfCharacter> result) {
    loadingView.setVisibility(View.GONE);

    // play() loads a single URL, so only the first one is looked up. A null result, which is what
    // the decoder returns for unparsable data, leads to the error page.
    SwfCharacter character = result.lookup(urls[0]);

    if (character != null) {
      TouchConfig config = (TouchConfig) context[0];
      final String nextUrl = (String) context[1];

      // Completion and error end the same way, so a failed movie still moves on to nextUrl or
      // hides the player.
      flashView.setPlayStateListener(new Callback() {
        @Override
        public void onComplete() {
          finishPlayback(nextUrl);
        }

        @Override
        public void onError(Throwable error) {
          finishPlayback(nextUrl);
        }
      });

      flashView.setVisibility(View.VISIBLE);
      flashView.start(character, config);
    } else {
      String errorPage = (String) context[2];
      showErrorPage(errorPage);
    }
  }

  /**
   * With no error page the player is only hidden, and the WebView is not navigated.
   */
  public void showErrorPage(String error) {
    if (error != null) {
      navigate(error);
    } else {
      flashView.setVisibility(View.GONE);
    }
  }

  /**
   * Drops the play-state listener first, then either loads nextUrl resolved against baseUrl or
   * hides the player on the UI thread.
   */
  private void finishPlayback(String nextUrl) {
    flashView.clearListener();

    if (useCache) {
      swfCache.clear();
    }

    if (nextUrl != null) {
      navigate(StringUtils.resolveUrl(nextUrl, baseUrl));
    } else {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          flashView.setVisibility(View.GONE);
        }
      });
    }
  }

  /**
   * Goes through runOnUiThread, so it can be called from any thread.
   */
  private void navigate(final String url) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        callbackHandler.loadUrl(url);
      }
    });
  }
}
