/*
 * Exposes showCommunityUI to the page; the call carries no parameters, and execute opens the share
 * service with params.
 */
package jp.obdelor.webqroom.jsbridge;

import java.util.Map;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.sdk.SdkFactory;
import jp.obdelor.webqroom.sdk.SocialService;

public class ShowCommunityUiHandler extends AbstractBridgeCommand {

  @Override
  public String getPath() {
    return "/show_community_ui";
  }

  @Override
  public String getScript() {
    StringBuilder sb = new StringBuilder();
    sb.append("window.");
    sb.append(getNamespace());
    sb.append(".showCommunityUI = function(){");
    sb.append(" location.href='").append(getScheme()).append("://").append(getPath()).append("'; ");
    sb.append("};");
    return sb.toString();
  }

  @Override
  public void execute(BaseGameActivity activity, Map<String, String> params) {
    // An empty anonymous ShareParams is passed, overriding none of its methods, and no result
    // callback is supplied.
    SdkFactory.getShareService().shareWithParams(activity, new SocialService.ShareParams() {
    });
  }

}
