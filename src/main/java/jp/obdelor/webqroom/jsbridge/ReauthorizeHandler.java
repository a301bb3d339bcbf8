/*
 * Lets the page ask for reauthorization. The injected reauthorize function navigates to the scheme
 * URL with the redirect URL encoded in the fragment, and execute passes a session listener to the
 * activity's handleGameEvent. On success the game view is made visible; on error a short toast
 * shows the error message. An optional progress dialog covers the wait.
 */
package jp.obdelor.webqroom.jsbridge;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.Map;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.BuildConfig;
import jp.obdelor.webqroom.ResourceIds;
import jp.obdelor.webqroom.auth.Session;
import jp.obdelor.webqroom.sdk.SdkError;

public class ReauthorizeHandler extends AbstractBridgeCommand {

  private static final String TAG = ReauthorizeHandler.class.getSimpleName();
  /**
   * When false, the dialog is still created but is never shown or dismissed.
   */
  private boolean showProgress;

  public ReauthorizeHandler() {
    this(true);
  }

  public ReauthorizeHandler(boolean showProgress) {
    super();
    this.showProgress = showProgress;
  }

  @Override
  public String getPath() {
    return "/reauthorize";
  }

  @Override
  public String getScript() {
    return "window."
        + getNamespace()
        + ".reauthorize = function(redirectURL){location.href='"
        + getScheme()
        + "://"
        + getPath()
        + "#url=' + encodeURIComponent(redirectURL);};";
  }

  /**
   * The params map, including the url the script sends, is not read here.
   */
  @Override
  public void execute(final BaseGameActivity activity, Map<String, String> params) {
    final ProgressDialog dialog = new ProgressDialog(activity);
    if (showProgress) {
      dialog.setCancelable(false);
      dialog.setMessage(activity.getString(ResourceIds.StringIds.Dialogs_16));
      dialog.show();
    }
    activity.handleGameEvent(new Session.SessionListener() {
      @Override
      public void onSuccess(String redirectUrl) {
        if (showProgress) {
          dismissQuietly(dialog);
        }
        activity.getGameView().setViewVisibility(View.VISIBLE);
      }

      @Override
      public void onError(SdkError error) {
        if (showProgress) {
          dismissQuietly(dialog);
        }

        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Any throwable from dismiss is swallowed and logged only in debug builds, so a failed dismiss
   * cannot stop the success or error handling that follows it.
   */
  private void dismissQuietly(Dialog dialog) {
    if(dialog != null) {
      try {
        dialog.dismiss();
      }catch (Throwable e) {
        if(BuildConfig.DEBUG) {
          Log.e(TAG, "invalid state dialog");
        }
      }
    }
  }
}
