/*
 * Exposes a logout function to page script that navigates to this command's URL. execute ignores
 * the fragment and calls the activity's loginWithCallback with a callback that discards the
 * result.
 */
package jp.obdelor.webqroom.jsbridge;

import java.util.Map;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.sdk.Callback;
import jp.obdelor.webqroom.sdk.Outcome;
import jp.obdelor.webqroom.sdk.SdkError;

public class LogoutCommand extends BasePlugin {

   @Override
   public String getPath() {
      return "/logout";
   }

   @Override
   public String getScript() {
      // Creates the namespace object if it is absent and adds logout without touching its other
      // members.
      return "if(!window." + resetClient() + "){"
         + "window." + resetClient() + "={};"
         + "}window." + resetClient()
         + ".logout=function(){"
         + "location.href='" + getScheme() + "://" + getPath() +"';}";
   }

   @Override
   public void execute(BaseGameActivity activity, Map<String, String> params) {
      activity.loginWithCallback(new Callback() {
         @Override
         public void onResult(Outcome status, SdkError error) {
         }
      });
   }

}
