package jp.obdelor.ffjm.commands;

import android.graphics.Bitmap;
import android.webkit.WebView;

import java.util.Map;

import jp.obdelor.ffjm.Ffjm;
import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.LoadingWebViewClient;
import jp.obdelor.webqroom.MenuOverlay;
import jp.obdelor.webqroom.WebQroomWebClient;

public class DisableFooterCommand extends BaseCommand {
  private static final String TAG = DisableFooterCommand.class.getSimpleName();

  private boolean footerHidden;

  @Override
  public String getPath() {
    return "/disable_game_footer";
  }

  @Override
  public String getScript() {
    return "if(!window." + getGameName() + "){" +
    "window." + getGameName() + "={};}" +
    "window." + getGameName() + ".disableGameFooter=function(){" +
    "setTimeout(function(){location.href='" +
    getScheme() + "://" + getPath() + "';" +
    "},100);}";
  }

  @Override
  public void attach(final BaseGameActivity activity) {
    MenuOverlay overlay = activity.getGameView();
    // Each page start resets the flag, and each page finish calls setGameFooterEnabled with its
    // negation, so the footer is disabled only if a request was recorded since the last page
    // start.
    overlay.setPageListener(new LoadingWebViewClient.PageHook() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        footerHidden = false;
      }
    });
    overlay.addPageFinishedListener(new WebQroomWebClient.PageFinishedListener() {
      @Override
      public void onPageFinished() {
        final Ffjm game = (Ffjm) activity.getGameConfig();
        game.setGameFooterEnabled(!footerHidden);
      }
    });
  }

  @Override
  public void execute(BaseGameActivity activity, Map<String, String> params) {
    // A request that arrives before the page is ready is dropped.
    if (!activity.getGameView().isPageReady()) {
      return;
    }
    footerHidden = true;
  }
}
