/*
 * Lets the page turn remote notifications on or off and learn the result. The injected script
 * stores the callback, navigates with enable and cbid, and listens for an
 * onSetRemoteNotificationsEnabledComplete event on a hidden div. execute shows the overlay, parses
 * enable and calls the activity. The completion listener then runs the page's
 * dispatchCompleteEvent and hides the overlay again, and the static helpers keep the callback id
 * and message valid inside the generated JavaScript.
 */
package jp.obdelor.webqroom.jsbridge;

import android.util.Log;

import java.util.Map;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.BuildConfig;
import jp.obdelor.webqroom.MenuOverlay;
import jp.obdelor.webqroom.notification.PayloadParser;
import jp.obdelor.webqroom.sdk.Outcome;
import jp.obdelor.webqroom.sdk.SdkError;

public class SetRemoteNotificationsHandler extends AbstractBridgeCommand {


  private static String TAG = SetRemoteNotificationsHandler.class.getSimpleName();

  @Override
  public String getPath() {
    return "/set_remote_notifications_enabled";
  }

  /**
   * The script relies on a callbackRegistry that already exists on the page. Each id is the
   * registry length, so the first call on an empty registry gets 0.
   */
  @Override
  public String getScript() {
    StringBuilder sb = new StringBuilder();
    sb.append("(function(){");
    sb
        .append("window.")
        .append(getNamespace())
        .append(".setRemoteNotificationsEnabledCallback = document.createElement('div');")
        .append("window.").append(getNamespace()).append(".setRemoteNotificationsEnabled =" +
        " function(enable, callback){")
        .append("    var callbackId = window.")
        .append(getNamespace())
        .append(".callbackRegistry.length;")
        .append("    window.")
        .append(getNamespace())
        .append(".callbackRegistry[callbackId] = callback;")
        .append("    location.href=\"")
        .append(getScheme())
        .append("://")
        .append(getPath())
        .append("#enable=\" + enable + \"&cbid=\" + callbackId;")
        .append("  };");
    sb
        .append("window.")
        .append(getNamespace())
        .append(".setRemoteNotificationsEnabledCallback" +
            ".addEventListener(")
        .append("  'onSetRemoteNotificationsEnabledComplete', function(event) {")
        .append("    window.")
        .append(getNamespace())
        .append(".callbackRegistry[event.callbackId].call(this, event.error);")
        .append("  }, false);");
    // An errorCode of 0, as sent on success, is falsy, so the page callback receives error null.
    sb
        .append("window.")
        .append(getNamespace())
        .append(".setRemoteNotificationsEnabledCallback" +
            ".dispatchCompleteEvent =")
        .append("   function(callbackId, errorCode, description){")
        .append("    var onCompleteEvent = document.createEvent(\"Event\");")
        .append("    onCompleteEvent.initEvent(\"onSetRemoteNotificationsEnabledComplete\", " +
            "true, true);")
        .append("    onCompleteEvent.callbackId = callbackId;")
        .append("    if(errorCode){")
        .append("      onCompleteEvent.error = {};")
        .append("      onCompleteEvent.error.errorCode = errorCode;")
        .append("      onCompleteEvent.error.description = description;")
        .append("    } else {")
        .append("      onCompleteEvent.error = null;")
        .append("    }")
        .append("    window.")
        .append(getNamespace())
        .append(".setRemoteNotificationsEnabledCallback.dispatchEvent(onCompleteEvent);")
        .append("  }; ");
    sb.append("})();");
    return sb.toString();
  }


  /**
   * Builds the call as text: the callback id must pass jsCallbackId, and the message is
   * single-quoted after escaping. For callback 2, code 0 and a null message, it produces
   * dispatchCompleteEvent(2,0,'null'). The script is loaded into the game view's web view, and
   * then the overlay shown by execute is hidden.
   */
  private void dispatchCompletion(BaseGameActivity activity, String callbackId, int errorCode,
      String errorMsg) {
    StringBuilder sb = new StringBuilder();
    sb
        .append("if(window.")
        .append(getNamespace())
        .append(" && window.")
        .append(getNamespace())
        .append(".setRemoteNotificationsEnabledCallback)")
        .append("window.")
        .append(getNamespace())
        .append(".setRemoteNotificationsEnabledCallback.dispatchCompleteEvent(")
        .append(jsCallbackId(callbackId))
        .append(",").append(errorCode)
        .append(",'").append(escapeJsString(errorMsg)).append("');");

    String script = sb.toString();

    MenuOverlay overlay = activity.getGameView();
    overlay.getWebView().loadUrl("javascript:" + script);
    overlay.hideOverlay();
  }

  // Callback ids are indexes into the page's callback registry.
  static String jsCallbackId(String callbackId) {
    // A value such as 7 passes through unchanged; null, or anything with a non-digit character,
    // becomes the JavaScript literal null.
    if (callbackId == null || !callbackId.matches("\\d+")) {
      return "null";
    }
    return callbackId;
  }

  // Escapes text for use inside a single-quoted JavaScript string literal.
  static String escapeJsString(String text) {
    if (text == null) {
      return null;
    }
    // Backslashes go first, so the ones added for quotes and line breaks are not doubled. A null
    // message returns null, which the builder appends as the text null.
    return text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r")
        .replace("\n", "\\n");
  }

  /**
   * Code 0 counts as success on the page, because the event treats a falsy code as no error.
   */
  private void dispatchSuccess(BaseGameActivity activity, String cbid) {
    dispatchCompletion(activity, cbid, 0, null);
  }

  /**
   * Passes the SdkError's own code and message to the page.
   */
  private void dispatchError(BaseGameActivity activity, String cbid, SdkError error) {
    dispatchCompletion(activity, cbid, error.getCode(), error.getMessage());
  }

  /**
   * The overlay stays visible until dispatchCompletion hides it. Any status other than success or
   * error throws IllegalArgumentException from the listener.
   */
  @Override
  public void execute(final BaseGameActivity activity, Map<String, String> params) {
    activity.getGameView().showOverlay();
    final String cbid = params.get("cbid");
    String enable = params.get("enable");

    if (BuildConfig.DEBUG) {
      Log.d(TAG, "execute setRemoteNotificationEnabled command: " + enable);
    }

    activity.setRemoteNotificationsEnabled(parseEnable(enable),
        new PayloadParser.CompletionListener() {
      @Override
      public void onComplete(Outcome status, SdkError error) {
        switch (status) {
          case success:
            dispatchSuccess(activity, cbid);
            break;
          case error:
            dispatchError(activity, cbid, error);
            break;
          default:
            throw new IllegalArgumentException("Unknown status: " + status);
        }
      }
    });
  }

  /**
   * A missing or empty value means false, as do no and false in any letter case and exactly 0.
   * Every other value, such as true, yes or 1, means true.
   */
  private boolean parseEnable(String enable) {
    if (enable == null || enable.length() == 0) {
      return false;
    }
    return !"no".equalsIgnoreCase(enable)
        && !"false".equalsIgnoreCase(enable)
        && !"0".equals(enable);
  }
}
