package jp.obdelor.webqroom.jsbridge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.Map;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.BuildConfig;
import jp.obdelor.webqroom.MenuOverlay;
import jp.obdelor.webqroom.ResourceIds;
import jp.obdelor.webqroom.auth.Session;
import jp.obdelor.webqroom.sdk.AuthParams;
import jp.obdelor.webqroom.sdk.Authorizer;
import jp.obdelor.webqroom.sdk.Callback;
import jp.obdelor.webqroom.sdk.Outcome;
import jp.obdelor.webqroom.sdk.SdkError;
import jp.obdelor.webqroom.sdk.SdkFactory;
import jp.obdelor.webqroom.sdk.Status;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseItemHandler extends AbstractBridgeCommand implements Session.CompletionListener {

  private static String TAG = PurchaseItemHandler.class.getSimpleName();

  /**
   * These codes go to the page both as window.sphybrid.ErrorCodes values in getScript and as
   * errorCode in failure events, so the page and native code agree: 400 marks a user cancel and
   * 500 a request or authorization failure.
   */
  public static int CANCELED_ERROR_CODE = 400;
  public static int FAILED_ERROR_CODE = 500;

  /**
   * One shared client serves both the purchase GET and the close GET.
   */
  private final AsyncHttpClient client;
  private String purchaseUrl;
  private String closeUrl;

  /**
   * Registers this handler with the session, so each session completion runs cancelAllPending.
   */
  public PurchaseItemHandler(AsyncHttpClient client, Session session, String purchaseUrl,
      String closeUrl) {
    this.client = client;
    this.purchaseUrl = purchaseUrl;
    this.closeUrl = closeUrl;
    session.addCompletionListener(this);
  }

  @Override
  public String getPath() {
    return "/purchase_item";
  }

  /**
   * Builds a self-running function that adds purchase support under window.sphybrid. It sets two
   * values on ErrorCodes and uses callbackRegistry but creates neither object, so both must
   * already exist on the page when this script runs.
   */
  @Override
  public String getScript() {
    StringBuilder sb = new StringBuilder();
    sb.append("(function(){");

    sb.append("window.");
    sb.append(getNamespace());
    sb.append(".ErrorCodes.PURCHASING_FAILED = ");
    sb.append(FAILED_ERROR_CODE);
    sb.append(";");

    sb.append("window.");
    sb.append(getNamespace());
    sb.append(".ErrorCodes.PURCHASING_CANCELED = ");
    sb.append(CANCELED_ERROR_CODE);
    sb.append(";");

    sb.append("window.");
    sb.append(getNamespace());
    sb.append(".purchaseCallback = document.createElement('div');");

    sb.append("window.").append(getNamespace()).append(".purchaseItem = function(itemId, qty," +
        " callback){");
    // Each id is the registry length at call time, so on an empty registry the first call gets 0
    // and the next gets 1, and each callback stays at its own index.
    sb
        .append("  var callbackId = window.")
        .append(getNamespace())
        .append(".callbackRegistry.length;");
    sb
        .append("  window.")
        .append(getNamespace())
        .append(".callbackRegistry[callbackId] = callback;");
    sb
        .append("  location.href='")
        .append(getScheme())
        .append("://")
        .append(getPath())
        .append("#item_id=' + itemId + '&qty=' + qty + '&cbid=' + callbackId;");
    sb.append("};");
    // The hidden div serves as the event target. Each onPurchaseComplete event looks up its
    // callback by callbackId and calls it with the event's error, which is null on success.
    sb
        .append("window.")
        .append(getNamespace())
        .append(".purchaseCallback.addEventListener('onPurchaseComplete', function(event) {")
        .append("  window.")
        .append(getNamespace())
        .append(".callbackRegistry[event.callbackId].call(this, event.error);")
        .append("}, false);");
    // Native code calls this through dispatchCompletion. A falsy errorCode such as null or 0 gives
    // error null; any other value gives an object holding errorCode and description.
    sb
        .append("window.")
        .append(getNamespace())
        .append(".purchaseCallback.dispatchCompleteEvent = function(callbackId, errorCode," +
            " description){")
        .append(" var onCompleteEvent = document.createEvent('Event');")
        .append(" onCompleteEvent.initEvent('onPurchaseComplete', true, true);")
        .append(" onCompleteEvent.callbackId = callbackId;")
        .append(" if(errorCode){")
        .append("  onCompleteEvent.error = {};")
        .append("  onCompleteEvent.error.errorCode = errorCode;")
        .append("  onCompleteEvent.error.description = description;")
        .append(" } else {")
        .append("  onCompleteEvent.error = null;")
        .append(" } ")
        .append(" window.")
        .append(getNamespace())
        .append(".purchaseCallback.dispatchEvent(onCompleteEvent);")
        .append("}; ");
    sb.append("})();");
    return sb.toString();
  }

  /**
   * Runs once for each purchase navigation. It builds a fresh request from the page's cbid,
   * item_id and qty (any that are missing arrive as null), shows that request's non-cancelable
   * progress dialog, and then starts the HTTP chain.
   */
  @Override
  public void execute(BaseGameActivity activity, Map<String, String> params) {

    PurchaseRequest request =
        new PurchaseRequest(activity, params.get("cbid"), params.get("item_id"),
            params.get("qty"));

    request.getProgressDialog().setMessage(request.getString(ResourceIds.StringIds.Dialogs_10));
    request.getProgressDialog().show();
    sendPurchase(request);
  }

  /**
   * First network step: a GET to purchaseUrl with item_id and qty. Both outcomes are posted to the
   * UI thread because their handlers show and dismiss dialogs.
   */
  public void sendPurchase(final PurchaseRequest request) {
    if (BuildConfig.DEBUG) {
      Log.d(TAG, "sendPurchase");
    }

    RequestParams params = new RequestParams();
    params.put("item_id", request.getItemId());
    params.put("qty", request.getQty());

    if (BuildConfig.DEBUG) {
      Log.d(TAG, "Url: " + this.purchaseUrl);
      Log.d(TAG, "params: " + params.toString());
    }

    client.get(this.purchaseUrl, params, new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(final String response) {
        // Android uses separate threads for the UI. Therefore, when calling
        // authorize from a callback from another thread, you need to run it through
        // runOnUiThread().
        request.activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            handleResponse(request, response);
          }
        });
      }

      @Override
      public void onFailure(final Throwable e, final String response) {
        request.activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            handleRequestFailure(request, e, response);
          }
        });
      }
    });
  }

  /**
   * Parses the purchase response. When success is true, it stores transactionId and moves to
   * authorization. Otherwise, errorCode 120 shows the retry dialog, and any other code shows the
   * server message and reports that code to the page. Unparseable JSON is handled like a network
   * failure.
   */
  private void handleResponse(PurchaseRequest request, String response) {
    try {
      JSONObject obj = new JSONObject(response);
      boolean success = obj.optBoolean("success");

      if (!success) {
        // If the key is absent, optInt returns 0.
        int error = obj.optInt("errorCode");
        String errorMsg = obj.optString("errorMessage");
        // This branch reports nothing to the page; the retry dialog is its only result.
        if (error == 120) {
          showRetryDialog(request);
        } else {
          if (BuildConfig.DEBUG) {
            Log.d(TAG, "error:" + error + ":" + errorMsg);
          }
          showErrorDialog(request, errorMsg);
          notifyFailure(request, new SdkError(error, errorMsg));
        }
      } else {
        String transactionId = obj.optString("transactionId");
        request.setTransactionId(transactionId);
        if (BuildConfig.DEBUG) {
          Log.d(TAG, success + ":" + transactionId);
        }
        continueTransaction(request);
      }
    } catch (JSONException e1) {
      handleRequestFailure(request, e1, "");
    }
  }

  /**
   * Handles both HTTP failure and malformed purchase JSON. It shows the fallback error message and
   * reports code 500 with the cause attached.
   */
  private void handleRequestFailure(PurchaseRequest request, Throwable e, String response) {
    if (BuildConfig.DEBUG) {
      Log.d(TAG, "handleRequestFailure");
    }
    showErrorDialog(request, null);
    notifyFailure(request, new SdkError(FAILED_ERROR_CODE, "Create transaction failure", e));
  }

  /**
   * Second step. It dismisses the purchase progress dialog, then asks the social service to
   * authorize the stored transaction id. A success status moves on to requestClose. An error or
   * cancel status cancels the transaction and reports 500 or 400. Any other status throws
   * IllegalArgumentException.
   */
  public void continueTransaction(final PurchaseRequest request) {
    request.getProgressDialog().dismiss();
    SdkFactory.getSocialService().authorize(request.getActivity(), request.getTransactionId(),
        new Authorizer.StatusListener() {
          @Override
          public void onStatus(Status status, SdkError error, AuthParams tokenRequest) {
            switch (status) {
              case success:
                if (BuildConfig.DEBUG) {
                  Log.d(TAG, "continueTransaction Success:" + tokenRequest.getAccessToken());
                }
                requestClose(request);
                break;
              case error:
                if (BuildConfig.DEBUG) {
                  Log.d(TAG, "continueTransaction failure: " + error.toString());
                }
                cancelTransaction(request.getTransactionId());
                notifyFailure(request, new SdkError(FAILED_ERROR_CODE, error.toString()));
                break;
              case cancel:
                if (BuildConfig.DEBUG) {
                  Log.d(TAG, "purchasing cancel");
                }
                cancelTransaction(request.getTransactionId());
                notifyFailure(request,
                    new SdkError(CANCELED_ERROR_CODE, "purchasing canceled"));
                break;
              default:
                throw new IllegalArgumentException("Unknown status: " + status);
            }
          }
        });
  }

  /**
   * Third step. It shows a new non-cancelable progress dialog, separate from the request's own
   * dialog, and sends a GET to closeUrl with the transaction id. The dialog is passed to both
   * result paths so that each one dismisses it.
   */
  public void requestClose(final PurchaseRequest request) {
    final ProgressDialog progressDialog = new ProgressDialog(request.getActivity());
    progressDialog.setCancelable(false);
    progressDialog.setMessage(request.getString(ResourceIds.StringIds.Dialogs_11));
    progressDialog.show();
    if (BuildConfig.DEBUG) {
      Log.d(TAG, "requestClose");
    }

    RequestParams params = new RequestParams();
    params.put("transactionId", request.getTransactionId());
    if (BuildConfig.DEBUG) {
      Log.d(TAG, "Url: " + this.closeUrl);
      Log.d(TAG, "Params: " + params.toString());
    }
    client.get(this.closeUrl, params, new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(final String response) {
        request.activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            handleCloseResponse(request, progressDialog, response);
          }
        });

      }

      @Override
      public void onFailure(final Throwable e, final String errorResponse) {
        request.activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            handleCloseFailure(request, progressDialog, e, errorResponse);
          }
        });
      }
    });
  }

  /**
   * Dismisses the close dialog first, so it goes away on every path, including a parse failure. A
   * false success shows the server message and reports the server's code; a true success ends the
   * purchase through closeTransaction.
   */
  private void handleCloseResponse(PurchaseRequest request, ProgressDialog progressDialog,
      String response) {
    progressDialog.dismiss();

    try {
      JSONObject obj = new JSONObject(response);
      boolean success = obj.optBoolean("success");
      int error = obj.optInt("errorCode");
      String errorMsg = obj.optString("errorMessage");
      if (!success) {
        if (BuildConfig.DEBUG) {
          Log.d(TAG, "error: (" + error + ") " + errorMsg);
        }
        showErrorDialog(request, errorMsg);
        notifyFailure(request, new SdkError(error, errorMsg));
      } else {
        if (BuildConfig.DEBUG) {
          Log.d(TAG, "closeTransaction success: " + success + ":" + request.getTransactionId());
        }
        closeTransaction(request);
      }
    } catch (JSONException e) {
      handleCloseFailure(request, progressDialog, e, "");
    }
  }

  /**
   * Handles both network failure and malformed close JSON, reporting code 500 with the cause.
   */
  private void handleCloseFailure(PurchaseRequest request, ProgressDialog progressDialog,
      Throwable e, String errorResponse) {
    if (BuildConfig.DEBUG) {
      Log.d(TAG, "requestClose failure");
    }
    progressDialog.dismiss();
    showErrorDialog(request, null);
    notifyFailure(request, new SdkError(FAILED_ERROR_CODE, "purchasing failed", e));
  }

  /**
   * Reached only for error code 120, after the progress dialog is dismissed. The positive button
   * opens the share service's simple share with a callback that does nothing, and the negative
   * button only closes the alert. No transaction is canceled here and no page callback fires.
   */
  private void showRetryDialog(final PurchaseRequest request) {
    request.getProgressDialog().dismiss();
    new AlertDialog.Builder(request.getActivity()).setMessage(ResourceIds.StringIds.Dialogs_12)
        .setCancelable(false)
        .setPositiveButton(ResourceIds.StringIds.Dialogs_13, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            SdkFactory.getShareService().shareSimple(request.getActivity(), new Callback() {
              @Override
              public void onResult(Outcome outcome, SdkError error) {
              }
            });
          }
        })
        .setNegativeButton(ResourceIds.StringIds.Dialogs_14, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        })
        .show();
  }

  /**
   * Success path: the page receives errorCode null and description 'null'. Because null is falsy,
   * the page callback gets error null.
   */
  public void closeTransaction(PurchaseRequest request) {
    dispatchCompletion(request, "null", "null");
  }

  /**
   * Turns an SdkError into the arguments passed to the page; for example, code 400 with message
   * purchasing canceled becomes 400,'purchasing canceled'.
   */
  public void notifyFailure(PurchaseRequest request, SdkError sdkError) {
    dispatchCompletion(request, String.valueOf(sdkError.getCode()), sdkError.getMessage());
  }

  /**
   * Dismisses the request's progress dialog and cancels the transaction if an id was already
   * stored. It then shows a non-cancelable alert; a null or blank message falls back to a string
   * resource.
   */
  private void showErrorDialog(PurchaseRequest request, String errorMsg) {
    request.getProgressDialog().dismiss();
    cancelTransaction(request.getTransactionId());
    if (errorMsg == null || errorMsg.trim().length() == 0) {
      errorMsg = request.activity.getString(ResourceIds.StringIds.Dialogs_15);
    }

    new AlertDialog.Builder(request.getActivity()).setMessage(errorMsg)
        .setCancelable(false)
        .setNegativeButton(ResourceIds.StringIds.Dialogs_6, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        })
        .show();

  }

  /**
   * Dismisses the progress dialog and destroys the overlay's web view. It then loads a javascript:
   * URL that calls the page's dispatchCompleteEvent only if the namespace and purchaseCallback
   * exist. When the overlay is null, nothing reaches the page. The error argument is inserted as
   * raw JavaScript, so it must be a number or the literal null; the message is quoted after
   * escaping.
   */
  private void dispatchCompletion(PurchaseRequest request, String error, String errorMessage) {
    request.getProgressDialog().dismiss();
    final MenuOverlay overlay = request.getActivity().getGameView();
    if (overlay != null) {
      overlay.destroyWebView();
      String script = "javascript:"
          + "if(window." + getNamespace() + " && window." + getNamespace() +
          ".purchaseCallback)"
          + "  window." + getNamespace() +
          ".purchaseCallback.dispatchCompleteEvent("
          + jsCallbackId(request.getCallbackId())
          + "," + error + ",'" + escapeJsString(errorMessage) + "');";
      overlay.getWebView().loadUrl(script);
    }
  }

  // Callback ids are indexes into the page's callback registry.
  private static String jsCallbackId(String callbackId) {
    // Only plain digit strings pass through: 3 stays 3, while 3);x or a missing id becomes the
    // literal null.
    if (callbackId == null || !callbackId.matches("\\d+")) {
      return "null";
    }
    return callbackId;
  }

  // Escapes text for use inside a single-quoted JavaScript string literal.
  private static String escapeJsString(String text) {
    if (text == null) {
      return null;
    }
    // Backslashes are doubled first, so the backslashes added for quotes and line breaks are not
    // doubled again. For example, it's becomes it\'s and a line break becomes \n. A null input
    // returns null, which string concatenation writes as the text null.
    return text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r")
        .replace("\n", "\\n");
  }

  /**
   * Runs on session completion. It calls requestPermissions and passes each returned string to
   * cancelTransaction; on error it only logs, and any other outcome throws
   * IllegalArgumentException.
   */
  private void cancelAllPending() {
    if (BuildConfig.DEBUG) {
      Log.d(TAG, "cancelAllPending");
    }
    SdkFactory.getSocialService().requestPermissions(new Authorizer.PermissionListener() {
      @Override
      public void onPermissions(Outcome outcome, SdkError error, List<String> availablePermissions) {
        switch (outcome) {
          case success:
            for (String permission : availablePermissions) {
              if (BuildConfig.DEBUG) {
                Log.d(TAG, "canceling transation: " + permission);
              }
              cancelTransaction(permission);
            }
            break;
          case error:
            if (BuildConfig.DEBUG) {
              Log.d(TAG, "cancel all pending transaction failure: " + error.toString());
            }
            break;
          default:
            throw new IllegalArgumentException("Unknown status: " + outcome);
        }
      }

    });
  }

  /**
   * Does nothing for a null id, which is the case before a successful purchase response has stored
   * one. Otherwise it calls the social service's requestToken with the id; the listener only logs
   * success or error and throws on any other status.
   */
  private void cancelTransaction(String transID) {
    if (transID != null) {
      if (BuildConfig.DEBUG) {
        Log.d(TAG, "cancelTransaction");
      }
      SdkFactory.getSocialService().requestToken(transID, new Authorizer.TokenListener() {
        @Override
        public void onToken(Outcome status, SdkError error, AuthParams authParams) {
          switch (status) {
            case success:
              if (BuildConfig.DEBUG) {
                Log.d(TAG, "canceled transation : " + authParams.getAccessToken());
              }
              break;
            case error:
              if (BuildConfig.DEBUG) {
                Log.d(TAG, "cancel transaction faulure: " + error.toString());
              }
              break;
            default:
              throw new IllegalArgumentException("Unknown status: " + status);
          }
        }
      });
    }
  }

  @Override
  public void onComplete() {
    cancelAllPending();
  }

  /**
   * Per-call state shared by every step of one purchase. It holds the activity used for dialogs
   * and the UI thread, the page's callback id, the item and quantity sent to purchaseUrl, and a
   * transaction id that is set only after a successful purchase response.
   */
  private static class PurchaseRequest {
    private final BaseGameActivity activity;
    private final ProgressDialog progressDialog;
    private final String callbackId;
    private final String itemId;
    private final String qty;
    private String transactionId;

    public PurchaseRequest(BaseGameActivity activity, String callbackId,
        String itemId, String qty) {
      this.activity = activity;
      // The dialog is created per request and made non-cancelable, so the user cannot close it
      // while a step runs. execute shows it, and the step that finishes dismisses it.
      this.progressDialog = new ProgressDialog(activity);
      this.progressDialog.setCancelable(false);
      this.callbackId = callbackId;
      this.itemId = itemId;
      this.qty = qty;
    }

    public ProgressDialog getProgressDialog() {
      return progressDialog;
    }

    public String getCallbackId() {
      return callbackId;
    }

    public String getItemId() {
      return itemId;
    }

    public String getQty() {
      return qty;
    }

    public String getTransactionId() {
      return transactionId;
    }

    public void setTransactionId(String transactionId) {
      this.transactionId = transactionId;
    }

    public BaseGameActivity getActivity() {
      return activity;
    }

    public String getString(int id) {
      return activity.getString(id);
    }

  }
}
