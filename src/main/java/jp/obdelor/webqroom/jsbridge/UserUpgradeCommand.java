/*
 * Starts a user upgrade from page script. The injected executeUserUpgrade navigates to this
 * command's URL without a fragment, and execute ignores its parameters. It calls the payment
 * service's share. On success it logs the returned user's type and then runs the auth service's
 * login, whose result is only logged. On error it logs the message and shows an info dialog.
 */
package jp.obdelor.webqroom.jsbridge;

import android.content.DialogInterface;
import android.util.Log;

import java.util.Map;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.ErrorDialogs;
import jp.obdelor.webqroom.sdk.AuthFlow;
import jp.obdelor.webqroom.sdk.Outcome;
import jp.obdelor.webqroom.sdk.SdkError;
import jp.obdelor.webqroom.sdk.SdkFactory;
import jp.obdelor.webqroom.sdk.Sharer;
import jp.obdelor.webqroom.sdk.Status;
import jp.obdelor.webqroom.sdk.UserInfo;
import jp.obdelor.webqroom.sdk.UserType;

public class UserUpgradeCommand extends AbstractBridgeCommand {
   private static final String TAG = UserUpgradeCommand.class.getSimpleName();

   @Override
   public String getPath() {
      return "/execute_user_upgrade";
   }

   @Override
   public String getScript() {
      return "window." + getNamespace() + ".executeUserUpgrade = function(){" + " location.href='" + getScheme() + "://" + getPath() + "'; };";
   }

   @Override
   public void execute(final BaseGameActivity activity, Map<String, String> params) {
      SdkFactory.getPaymentService().share(activity, new Sharer.ShareListener() {
         @Override
         public void onShare(Outcome status, SdkError error, UserInfo user) {
            // user is dereferenced on success and error on failure, so the service must supply
            // non-null values in those cases. Any other outcome does nothing.
            switch (status) {
            case success:
               UserType userType = user.getUserType();
               Log.d(TAG, "User grade: " + userType);

               SdkFactory.getAuthService().login(activity, new AuthFlow.AuthCallback() {
                  @Override
                  public void onAuth(Status status, SdkError error) {
                     // This status is the auth Status and shadows the outer Outcome. Every branch
                     // only logs.
                     switch (status) {
                     case success:
                        Log.d(TAG, "executeUserUpgrade success");

                        break;
                     case error:
                        Log.d(TAG, "executeUserUpgrade error: " + error.getMessage());

                        break;
                     default:
                        Log.d(TAG, "executeUserUpgrade failed!");

                        break;
                     }
                  }
               });

               break;
            case error:
               Log.d(TAG, "getCurrentUser error: " + error.getMessage());
               
               // The click listener is empty, so tapping the dialog runs no code here.
               DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                  }
               };
               ErrorDialogs.showInfoDialog(activity, onClickListener);

               break;
            default:
               break;
            }
         }
      });
   }
}
