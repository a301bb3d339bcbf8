/*
 * Exposes showBankUI to the page, which navigates to the bridge path without parameters. execute
 * opens the share service's simple share and, once it reports any outcome, destroys the game
 * view's web view.
 */
package jp.obdelor.webqroom.jsbridge;

import java.util.Map;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.sdk.Callback;
import jp.obdelor.webqroom.sdk.Outcome;
import jp.obdelor.webqroom.sdk.SdkError;
import jp.obdelor.webqroom.sdk.SdkFactory;

public class ShowBankUiHandler extends AbstractBridgeCommand {

  @Override
  public String getPath() {
    return "/show_bank_ui";
  }

  @Override
  public String getScript() {
    StringBuilder sb = new StringBuilder();
    sb.append("window.");
    sb.append(getNamespace());
    sb.append(".showBankUI = function(){");
    sb.append(" location.href='").append(getScheme()).append("://").append(getPath()).append("'; ");
    sb.append("};");
    return sb.toString();
  }

  @Override
  public void execute(final BaseGameActivity activity,
      Map<String, String> params) {
    // The outcome and error are ignored, so success and failure both tear down the web view.
    SdkFactory.getShareService().shareSimple(activity, new Callback() {
      @Override
      public void onResult(Outcome outcome, SdkError error) {
        activity.getGameView().destroyWebView();
      }
    });
  }
}
