/*
 * Answers page script's question of whether remote notifications are enabled, using a callback-id
 * round trip. The injected script stores the page's callback under an id, navigates with #cbid=id,
 * and listens for a DOM event. execute shows the overlay and registers a result listener with the
 * notification service. sendCallback turns that result into a javascript: call of
 * dispatchCompleteEvent, which fires the event and invokes the stored callback with (error,
 * ralnevanEnabled, deviceEnabled).
 */
package jp.obdelor.webqroom.jsbridge;

import android.util.Log;

import java.util.Map;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.MenuOverlay;
import jp.obdelor.webqroom.notification.PayloadParser;
import jp.obdelor.webqroom.sdk.Outcome;
import jp.obdelor.webqroom.sdk.SdkError;
import jp.obdelor.webqroom.sdk.SdkFactory;

public class RemoteNotificationsCommand extends AbstractBridgeCommand {
   private static String TAG = RemoteNotificationsCommand.class.getSimpleName();

   @Override
   public String getPath() {
      return "/get_remote_notifications_enabled";
   }

   @Override
   public String getScript() {
      // The id is callbackRegistry.length at call time, so with three entries already stored the
      // next callback gets id 3. The created div only serves as the event target. A truthy
      // errorCode produces an error object and leaves both flags unset; 0 sets error to null and
      // copies the flags.
      return "(function(){" + "  window." + getNamespace() + ".getRemoteNotificationsEnabledCallback = document.createElement('div');" + "  window." + getNamespace()
         + ".getRemoteNotificationsEnabled = function(callback){" + "    var callbackId = window." + getNamespace() + ".callbackRegistry.length;"
         + "    window." + getNamespace() + ".callbackRegistry[callbackId] = callback;" + "    location.href=\"" + getScheme() + "://" + getPath() + "#cbid=\" + callbackId;"
         + "  };" + "  window." + getNamespace() + ".getRemoteNotificationsEnabledCallback.addEventListener("
         + "    'onGetRemoteNotificationsEnabledComplete', function(event) {" + "      window." + getNamespace() + ".callbackRegistry[event.callbackId].call("
         + "        this, event.error, event.ralnevanEnabled, event.deviceEnabled);" + "    }, false);" + "  window." + getNamespace()
         + ".getRemoteNotificationsEnabledCallback.dispatchCompleteEvent = " + "    function(callbackId, errorCode, description, ralnevanEnabled, deviceEnabled){"
         + "      var onCompleteEvent = document.createEvent(\"Event\");"
         + "      onCompleteEvent.initEvent(\"onGetRemoteNotificationsEnabledComplete\", true, true);" + "      onCompleteEvent.callbackId = callbackId;"
         + "      if(errorCode){" + "        onCompleteEvent.error = {};" + "        onCompleteEvent.error.errorCode = errorCode;"
         + "        onCompleteEvent.error.description = description;" + "      } else {"
         + "        onCompleteEvent.error = null;" + "        onCompleteEvent.ralnevanEnabled = ralnevanEnabled;"
         + "        onCompleteEvent.deviceEnabled = deviceEnabled;" + "      }" + "      window." + getNamespace()
         + ".getRemoteNotificationsEnabledCallback.dispatchEvent(onCompleteEvent);" + "    };" + " })();";
   }

   private void sendCallback(BaseGameActivity activity, String callbackId, int errorCode, String description, boolean ralnevanEnabled, boolean deviceEnabled) {
      // The guard makes the call a no-op when the current page lacks the namespace or its callback
      // target. Booleans are sent as 1 or 0, so a success with ralnevanEnabled true and
      // deviceEnabled false passes errorCode 0 and the flags 1,0.
      final String script = "if(window." + getNamespace() + " && window." + getNamespace() + ".getRemoteNotificationsEnabledCallback)" + "window." + getNamespace()
         + ".getRemoteNotificationsEnabledCallback.dispatchCompleteEvent(" + SetRemoteNotificationsHandler.jsCallbackId(callbackId) + "," + errorCode + ",'"
         + SetRemoteNotificationsHandler.escapeJsString(description) + "'," + (ralnevanEnabled ? 1 : 0) + ","
         + (deviceEnabled ? 1 : 0) + ");";
      MenuOverlay overlay = activity.getGameView();
      overlay.getWebView().loadUrl("javascript:" + script);
      // This closes the overlay that execute showed, after the script has been handed to the
      // WebView.
      overlay.hideOverlay();
   }
   
   private void sendCallback(BaseGameActivity activity, String callbackId, boolean ralnevanEnabled, boolean deviceEnabled) {
      // errorCode 0 is falsy in the injected script, so this overload reaches the page as a
      // success.
      sendCallback(activity,callbackId,0,null,ralnevanEnabled,deviceEnabled);
   }

   private void sendCallback(BaseGameActivity activity, String callbackId, SdkError error){
      // Both flags are false here. With a nonzero code the page ignores them and builds an error
      // object from the code and message; a code of 0 would instead reach the page as a success
      // with both flags false.
      sendCallback(activity, callbackId, error.getCode(), error.getMessage(), false, false);  
   }

   @Override
   public void execute(final BaseGameActivity activity, Map<String, String> params) {
      // Only sendCallback hides this overlay. An outcome other than success or error throws before
      // sendCallback runs.
      activity.getGameView().showOverlay();
      // cbid is null when the fragment had no cbid, and it is passed on unchanged.
      final String cbid = params.get("cbid");
      Log.d(TAG, "execute isRemoteNotificationEnabled command: " + cbid);
      SdkFactory.getNotificationService().registerListener(new PayloadParser.ResultListener() {
         @Override
         public void onResult(Outcome outcome, SdkError error, boolean enabled) {
            switch (outcome){
            case success:{
               // The listener's enabled value becomes ralnevanEnabled, while deviceEnabled is
               // taken from the activity at callback time.
               sendCallback(activity,cbid,enabled,activity.isRemoteNotificationsEnabled());
               } break;
            case error:{
               sendCallback(activity,cbid,error);
               } break;
            default:
               throw new IllegalArgumentException("Unknown status: " + outcome);
            }
         }
      });
   }
}
