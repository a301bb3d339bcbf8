/*
 * Positions the balance button from the page. showBalanceButton sends a four-number rect in the
 * fragment, or a bare URL otherwise, and execute lays out the game view at that rect or falls back
 * to the default layout. attach also hooks page loads so the overlay hides its web view whenever a
 * page starts.
 */
package jp.obdelor.webqroom.jsbridge;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;

import java.util.Map;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.BuildConfig;
import jp.obdelor.webqroom.LoadingWebViewClient;
import jp.obdelor.webqroom.MenuOverlay;

public class ShowBalanceButtonHandler extends AbstractBridgeCommand {

  private static final String TAG = ShowBalanceButtonHandler.class.getSimpleName();

  @Override
  public String getPath() {
    return "/show_balance_button";
  }

  @Override
  public String getScript() {
    StringBuilder sb = new StringBuilder();
    sb.append("window.");
    sb.append(getNamespace());
    sb.append(".showBalanceButton = function(rect){");
    // Any value that is not a four-element array sends no params, which leads to layoutDefault in
    // execute.
    sb.append(" if(rect instanceof Array && rect.length == 4){");
    sb.append("   location.href='");
    sb.append(getScheme()).append("://").append(getPath());
    sb.append("#left=' + rect[0] + '&top=' + rect[1] + '&width=' + rect[2] + '&height=' + rect[3];");
    sb.append(" }else{ ");
    sb.append(" location.href='").append(getScheme()).append("://").append(getPath()).append("'; ");
    sb.append("}};");
    return sb.toString();
  }

  @Override
  public void attach(BaseGameActivity game) {
    super.attach(game);
    final MenuOverlay overlay = game.getGameView();
    // Installs a page hook so each started page load hides the overlay's web view.
    overlay.setPageListener(new LoadingWebViewClient.PageHook() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        overlay.hideWebView();
      }
    });
  }

  @Override
  public void execute(BaseGameActivity activity, Map<String, String> params) {
    if (BuildConfig.DEBUG) {
      Log.d(TAG, "input: " + params.toString());
    }
    // A missing key gives null, and Integer.parseInt(null) throws NumberFormatException, so
    // missing values are caught the same way as bad text.
    String leftStr = params.get("left");
    String topStr = params.get("top");
    String widthStr = params.get("width");
    String heightStr = params.get("height");

    int left = -1;
    int top = -1;
    int width = 0;
    int height = 0;
    // Unparseable or missing values stay out of range, which forces the default layout below.
    try {
      left = Integer.parseInt(leftStr);
    } catch (NumberFormatException e) {
      // do nothing
    }
    try {
      top = Integer.parseInt(topStr);
    } catch (NumberFormatException e) {
      // do nothing
    }
    try {
      width = Integer.parseInt(widthStr);
    } catch (NumberFormatException e) {
      // do nothing
    }
    try {
      height = Integer.parseInt(heightStr);
    } catch (NumberFormatException e) {
      // do nothing
    }

    // Left and top must be non-negative; width and height must be strictly positive.
    if (left >= 0 && top >= 0 && width > 0 && height > 0) {
      activity.getGameView().layoutAt(left, top, width, height);
    } else {
      activity.getGameView().layoutDefault();
    }
  }
}
