/*
 * getScript returns null, so the registry injects nothing and the page must navigate to this path
 * by itself. execute ignores its arguments and only hands the signal to the web client passed to
 * the constructor.
 */
package jp.obdelor.webqroom.jsbridge;

import java.util.Map;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.WebQroomWebClient;

/**
 * JS側からの準備完了通知を受け、{@link WebQroomWebClient}のリスナーへ通知する。
 */
public class ReadyDoneCommand extends BasePlugin {
   private WebQroomWebClient webClient;

   public ReadyDoneCommand(WebQroomWebClient webClient) {
      this.webClient = webClient;
   }

   @Override
   public String getPath() {
      return "/dispatchSPHybridReadyDoneEvent";
   }

   @Override
   public String getScript() {
      return null;
   }

   @Override
   public void execute(final BaseGameActivity host, Map<String, String> params) {
      webClient.notifyListeners();
   }

}
