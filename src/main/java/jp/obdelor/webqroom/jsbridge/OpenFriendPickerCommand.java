/*
 * Exposes openFriendPicker to page script, which navigates to this command's URL. execute reads a
 * max count and passes it, with an empty ShareOption, to the share service's shareWithOption.
 */
package jp.obdelor.webqroom.jsbridge;

import java.util.Map;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.sdk.SdkFactory;
import jp.obdelor.webqroom.sdk.SocialService;

public class OpenFriendPickerCommand extends AbstractBridgeCommand {

   @Override
   public String getPath() {
      return "/open_friend_picker";
   }

   @Override
   public String getScript() {
      return "window." + getNamespace() + ".openFriendPicker = function(){"
         + " location.href='" + getScheme() + "://" + getPath() + "'; };";
   }

   @Override
   public void execute(final BaseGameActivity activity, Map<String, String> params) {
      String text = params.get("max");
      int max;
      // max is 10 when the parameter is absent or not an integer. The injected script sends no
      // fragment, so every call made through it gets 10.
      try {
         max = text == null ? 10 : Integer.parseInt(text);
      } catch (NumberFormatException e) {
         max = 10;
      }
      
      SocialService sService = SdkFactory.getShareService();
      sService.shareWithOption(activity, max, new SocialService.ShareOption(){
         
      });
   }
}
