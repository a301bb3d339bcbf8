/*
 * Owns one JPWebDialog at a time and a list of WebDialogListener objects, and receives everything
 * that dialog reports. Dialog events arrive through handleOnNgCommand, handleOnPageFinished,
 * handleOnError and handleOnDismiss, and each is passed to a snapshot of the listeners.
 * registerNickname builds a registration URL, adds a one-off listener that reports the result and
 * removes itself, then loads the URL. Purchase commands from pages are parsed into key-value
 * bundles and handed to a billing controller. Each purchase ends by loading a result page into the
 * current dialog or by dismissing it.
 */
package com.ralnevan.android.jp;

import android.net.Uri;
import android.os.Bundle;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Error;
import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.LoginOptions;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanSdk;
import com.ralnevan.android.DialogManager;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.korean.KROllehController;
import com.ralnevan.android.korean.KRTStoreController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.Text;
import com.ralnevan.android.utils.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public final class JPWebDialogController extends WebDialogController {

	/**
	 * Replaced by a new dialog on each loadUrl call and set to null by dismissDialog. Callbacks
	 * read this field at the moment they run, so they act on whichever dialog is current then.
	 */
	private JPWebDialog webDialog;
	/**
	 * Changed and copied only inside methods synchronized on this controller.
	 */
	private List<WebDialogListener> listeners;
	
	/**
	 * A dialog is created at construction, so enableCancel and stopLoading have a target before
	 * the first load.
	 */
	public JPWebDialogController() throws SDKException {
		Logger.debug("JPWebDialogController", "constructor of JPWebDialogController called");
		this.listeners = new ArrayList<WebDialogListener>();
		this.createWebDialog();
    }

	/**
	 * The dispatch loops iterate this copy instead of the live list. That lets a listener remove
	 * itself during its own callback, as the nickname listener does, without breaking the
	 * iteration.
	 */
	private synchronized List<WebDialogListener> copyListeners() {
		List<WebDialogListener> dup = new ArrayList<WebDialogListener>();
		dup.addAll(this.listeners);
		return dup;
	}

	@Override
	public final void loadUrl(final String url, LoginOptions options) throws SDKException {
		// Each call builds a new dialog from the stored activity, so a cancelable flag set on the
		// previous dialog is not carried over. If creation fails, the previous dialog is kept; the
		// method returns early only when no dialog was ever created.
		this.createWebDialog();
		if (this.webDialog == null) {
			return;
		}
		
        // Null options become default LoginOptions, so the dialog's option handling always runs.
        // Cookies are refreshed before the load.
        if (options == null) {
        	options = new LoginOptions();
        }
        RalnevanSdk.getInstance().updateCookies();
		this.webDialog.loadUrl(url, options);
		Logger.debug("JPWebDialogController", "loading url:" + url);
	}
		
	@Override
	public final void enableCancel() {
		// Affects only the current dialog; the next loadUrl creates a new one, which
		// createWebDialog makes non-cancelable again.
		if (this.webDialog != null) {
			this.webDialog.setCancelable(true);
		}
	}
	
	/**
	 * A user who already has a nickname gets onSuccess(true) immediately and no dialog is opened.
	 */
	@Override
	public final synchronized void registerNickname(final String hint,
													final Ralnevan.OnNicknameRegistrationComplete callback) {
		final UserManager userManager = UserManager.getInstance();
		if (userManager.hasNickname()) {
			if (callback != null) {
				callback.onSuccess(true);
			}
		} else {
			// One-off listener for this registration. It records errors, offers a retry after the
			// next finished page, and on dismiss_window reports the result and removes itself.
			final WebDialogListener nicknameListener = new WebDialogListener() {
				
				// Set by onError and cleared by the next onPageFinished, so one error leads to at
				// most one retry prompt.
				private boolean errorShown = false;
				
				@Override
				public void onPageFinished(final String url) {
					// Synchronized on the listener, like onError, so the flag is checked and reset
					// together.
					synchronized(this) {
						if (this.errorShown) {
							this.errorShown = false;
							final String errorMessage = Text.translate("インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。");
							try {
								DialogManager.getInstance().showConfirm(Text.translate("ネットワークエラー"),
												errorMessage,
												Text.translate("再試行"),
												new DialogManager.DialogCallback() {
													// The retry reloads the same URL into the current
													// dialog directly, without creating a new dialog or
													// refreshing cookies. show is false, so this call
													// does not show the dialog again.
													@Override
													public synchronized void onOk() {
														LoginOptions options = new LoginOptions();
														options.show = false;
														options.clearHistory = true;
														options.timeoutEnabled = true;
														options.fullscreen = false;
														webDialog.loadUrl(url, options);
													}
												});
								
							} catch (final SDKException exception) {
								Logger.error("JPWebDialogController", "ConnectionAlertDialog initialize error:", exception);
							}
						}
					}				
				}
				
				@Override
				public void onNgCommand(final String command, final HashMap<String, String> params) {
					// Only dismiss_window is acted on. alreadyExists is true only when
					// nickname_already_registered has exactly the value "true"; null params, a
					// missing key or any other value gives false. Either way the nickname is
					// marked registered before the callback runs.
					if ("dismiss_window".equals(command)) {
						boolean alreadyExists = false;
						if (params != null) {
							for (final Map.Entry<String, String> param : params.entrySet()) {
								if ("nickname_already_registered".equals(param.getKey())) {
									alreadyExists = "true".equals(param.getValue());
								}
							}
						}
						UserManager.getInstance().setNicknameRegistered(true);
						if (callback != null) {
							callback.onSuccess(alreadyExists);
						}
						webDialog.dismiss();
						// Removal during dispatch works because handleOnNgCommand iterates a copy
						// of the list.
						removeListener(this);
					}
				}

				@Override
				public void onDismiss() {
					// do nothing
				}

				@Override
				public synchronized void onError() {
					this.errorShown = true;
				}
			};
			// The listener is registered before the URL is built, so each failure path below
			// removes it again. In those cases the callback is never called.
			this.addListener(nicknameListener);
			Uri.Builder builder;
			try {
				// Any throwable from building the server URI, not only SDKException, ends the
				// registration.
				builder = Uri.parse(ServerConfig.getInstance().getServerUrl()).buildUpon();
			} catch (SDKException e) {
				Logger.error("JPWebDialogController", "ServerConfig error", e);
				Logger.warn("JPWebDialogController", "Fail to load nickname registration URL");
				this.removeListener(nicknameListener);
				return;
			} catch (Throwable e) {
				Logger.warn("JPWebDialogController", "Fail to load nickname registration URL");
				this.removeListener(nicknameListener);
				return;
			}
			if (builder == null) {
				Logger.warn("JPWebDialogController", "Fail to load nickname registration URL");
				this.removeListener(nicknameListener);
				return;
			}
			// A null hint is sent as an empty hint parameter rather than left out.
			String nameHint = hint;
			if (nameHint == null) {
				nameHint = "";
			}
			// path() replaces any path already in the server URL. For example, a phone with a null
			// hint gets path _sdk_nm_reg and the query hint=&_CODE=<value>; on a tablet, tablet=1
			// comes before _CODE.
			builder.path("_sdk_nm_reg");
			builder.appendQueryParameter("hint", nameHint);
			if (DeviceUtils.isTablet()) {
				builder.appendQueryParameter("tablet", "1");
			}
			if (Platform.isJapan()) {
				builder.appendQueryParameter("_CODE", "あ");
			} else {
				builder.appendQueryParameter("_CODE", "도");
			}
			final String url = builder.build().toString();
			// The registration page is shown with the timeout enabled, so a stalled load reaches
			// the listener's onError just as a network error does.
			final LoginOptions options = new LoginOptions();
			options.show = true;
			options.clearHistory = true;
			options.timeoutEnabled = true;
			options.fullscreen = false;
			try {
				// Goes through this controller's loadUrl, which creates a fresh dialog and
				// refreshes cookies. A failure is only logged, and the listener stays registered.
				this.loadUrl(url, options);
			} catch (SDKException e) {
				Logger.error("JPWebDialogController", "Fail to load nickname registration URL", e);
			}
		}
	}
	
	@Override
	public synchronized final void dismissDialog() {
		// The reference is cleared only when the dialog was showing. A hidden dialog is kept and
		// stays reachable by stopLoading and enableCancel.
		if (this.webDialog != null) {
			if (this.webDialog.isShowing()) {
				this.webDialog.dismiss();
				this.webDialog = null;
			}
		}
	}
	
	@Override
	public final void handleOnNgCommand(final String ngCommand, final HashMap<String, String> ngCommandParameters) {
		
		// Logs each parameter, then passes the command to each listener in a snapshot taken at
		// this moment. A listener added during dispatch is first called on the next event.
		Logger.debug("JPWebDialogController", "at handleOnNgCommand:" + ngCommand);
		if ( ngCommandParameters != null ) {
			Iterator<Entry<String, String>> ngCommandDic = ngCommandParameters.entrySet().iterator();
			while(ngCommandDic.hasNext()) {
				Entry<String, String> ngCommand_k_and_v = ngCommandDic.next();
				Logger.debug("JPWebDialogController", "  " + ngCommand_k_and_v.getKey() + ":" + ngCommand_k_and_v.getValue());
			}
		}
		
		if (this.listeners != null) {
			for (WebDialogListener listener : this.copyListeners()) {
				listener.onNgCommand(ngCommand, ngCommandParameters);
			}
		}
	}
	
	@Override
	public final void handleOnPageFinished(final String url) {
		Logger.debug("JPWebDialogController", "at handleOnPageFinished:" + url);
		
		if (this.listeners != null) {
			for (WebDialogListener listener : this.copyListeners()) {
				listener.onPageFinished(url);
			}
		}
	}

	@Override
	public final void handleOnError(final Error error) {
		// Listeners receive only the notification, not the Error; its description is used only for
		// this log line.
		Logger.debug("JPWebDialogController", "at handleOnError:" + error.getDescription());
		
		if (this.listeners != null) {
			for (WebDialogListener listener : this.copyListeners()) {
				listener.onError();
			}
		}
	}

	@Override
	public final void handleOnDismiss() {
		Logger.debug("JPWebDialogController", "at handleOnDismiss");

		if (this.listeners != null) {
			for (WebDialogListener listener : this.copyListeners()) {
				listener.onDismiss();
			}
		}
	}
	
	/**
	   * Add web dialog listener.
	   *
	   * @param listener A WebDialogListener.
	   */
	  @Override
	  public final synchronized void addListener(final WebDialogListener listener) {
		  this.listeners.add(listener);
	  }

	  /**
	   * Remove web dialog listener.
	   *
	   * @param listener A WebDialogListener.
	   */
	  @Override
	  public final synchronized void removeListener(final WebDialogListener listener) {
		  this.listeners.remove(listener);
	  }
	  
	  /**
	   * Uses the activity held by ActivityStorage, which JPWebDialog casts to Activity. Every new
	   * dialog starts non-cancelable. On failure, the field keeps its previous value.
	   */
	  private void createWebDialog() {
		try {
			this.webDialog = new JPWebDialog(ActivityStorage.getInstance().getActivity());
			this.webDialog.setCancelable(false);
		} catch (SDKException sdkException) {
			Logger.error("JPWebDialogController", "createWebDialog error:", sdkException);
		}
	  }
	  
	  @Override
	  public final void handleOrderCommand(final String orderData) {
		  // A purchase starts only when the parsed bundle has order_id and the billing controller
		  // reports that it is available; otherwise the command is ignored.
		  final Bundle b = UrlUtils.parseUrlToBundle(orderData);
		  Logger.info("JPWebDialogController", "urlBundle=" + b);
		  
		  if (b.containsKey("order_id")) {
			  final String orderId = b.getString("order_id");
			  final String productId = b.getString("product_id");
			  b.getString("type");
			  final String price = b.getString("unit_price");
			  
			  if (GoogleInAppBillingV3Controller.isAvailable()) {
				  final JPWebDialogController self = this;
				  // Success, failure and error each take their path from
				  // GoogleInAppBillingV3Controller and open it the same way.
				  final GoogleInAppBillingV3Controller.PurchaseCallback purchaseCallback = new GoogleInAppBillingV3Controller.PurchaseCallback() {
					@Override
					public void onSuccess() {
						final String path = GoogleInAppBillingV3Controller.getSuccessPath();
						this.openResultPage(path);
					}
					
					// Refreshes cookies, appends the path to the base URL and loads it shown, with
					// the timeout disabled. If dismissDialog has cleared the dialog by then,
					// nothing is loaded.
					private void openResultPage(final String path) {
						try {
							RalnevanSdk.getInstance().updateCookies();
							final String url = ServerConfig.getInstance().getBaseUrl() + path;
							final LoginOptions options = new LoginOptions();
							options.show = true;
							options.timeoutEnabled = false;
							if (self.webDialog != null) {
								self.webDialog.loadUrl(url, options);
							}
						} catch (SDKException e) {
							Logger.warn("JPWebDialogController", "cannot show coin purchase complete page.", e);
						}
					}
							
					@Override
					public void onFailure(final int result) {
						final String path = GoogleInAppBillingV3Controller.getCancelPath();
						this.openResultPage(path);
					}
					
					@Override
					public void onError(final int errorCode, final String errorMessage) {
						final String path = GoogleInAppBillingV3Controller.getErrorPath();
						this.openResultPage(path);
					}
				};
				GoogleInAppBillingV3Controller.getInstance().purchase(orderId, productId, price, purchaseCallback);
			  }
		  }
	  }
	  
	  @Override
	  public final void handleTStoreCommand(final String tstoreData) {
		  // Requires t_id in the bundle. bp_port must parse as an integer from 0 to 65535: "8080"
		  // proceeds, while "70000", "abc" or a missing value ends the command with a warning. A
		  // missing value fails because Integer.parseInt(null) throws NumberFormatException.
		  final Bundle b = UrlUtils.parseUrlToBundle(tstoreData);
		  Logger.info("JPWebDialogController", "urlBundle=" + b);
		  
		  if (b.containsKey("t_id")) {
			  final String applicationId = b.getString("app_id");
			  final String productId = b.getString("product_id");
			  final String tId = b.getString("t_id");
			  final String strPrice = b.getString("price");
			  final String bpServerIp = b.getString("bp_ip");
			  final String strPort= b.getString("bp_port");
			  final int port;
			  try {
				  port = Integer.parseInt(strPort);
			  } catch (NumberFormatException e) {
				  Logger.warn("JPWebDialogController", "Cannot start T Store purchase: invalid bp_port", e);
				  return;
			  }
			  if (port < 0 || port > 65535) {
				  Logger.warn("JPWebDialogController", "Cannot start T Store purchase: bp_port out of range");
				  return;
			  }
			  
			  KRTStoreController controller = KRTStoreController.getInstance();
			  controller.purchaseItem(applicationId, productId, tId, strPrice,
					  bpServerIp, port, new KRTStoreController.OnPurchaseComplete()
					  {
						  @Override
						  public void onSuccess(int errorCode)
						  {
							  // The code given to onSuccess becomes the status parameter. For
							  // example, errorCode 0 gives the base URL followed by
							  // /_coin_done?type=1&status=0.
							  if (webDialog != null)
							  {
								  try
								  {
									  RalnevanSdk.getInstance().updateCookies();
									  final String path = "/_coin_done";
									  final String url = ServerConfig.getInstance().getBaseUrl() + path;
									  final String completeUrl = url + "?type=1" + "&status=" + String.valueOf(errorCode);
									  
									  final LoginOptions options = new LoginOptions();
									  options.show = true;
									  options.timeoutEnabled = false;
									  webDialog.loadUrl(completeUrl, options);
								  }
								  catch (SDKException e)
								  {
									  Logger.warn("JPWebDialogController", "cannot show coin purchase complete page.", e);
								  }
							  }
						  }
						  
						  @Override
						  public void onError(Error error)
						  {
							  // A failed purchase closes the dialog instead of loading a result
							  // page.
							  Logger.warn("JPWebDialogController", "Cannot complete T Store purchase:" + error);
							  if (webDialog != null)
							  {
								  webDialog.dismiss();
							  }
						  }
					  });
		  }
	  }
	  
	  @Override
	  public final void handleOllehCommand(final String tstoreData) {
		  // Same flow as handleTStoreCommand, but keyed on di_id and with no port to check.
		  final Bundle b = UrlUtils.parseUrlToBundle(tstoreData);
		  Logger.info("JPWebDialogController", "urlBundle=" + b);

		  if (b.containsKey("di_id")) {
			  final String userId = b.getString("user_id");
			  final String applicationId = b.getString("app_id");
			  final String ollehApplicationId = b.getString("olleh_app_id");
			  final String diId = b.getString("di_id");


			  KROllehController controller = KROllehController.getInstance();
			  controller.purchaseItem(userId, applicationId, ollehApplicationId, diId,
					  new KROllehController.OnPurchaseComplete()
			  {
				  @Override
				  public void onSuccess(final int errorCode)
				  {
					  if (webDialog != null)
					  {
						  try
						  {
							  RalnevanSdk.getInstance().updateCookies();
							  final String path = "/_coin_done";
							  final String url = ServerConfig.getInstance().getBaseUrl() + path;
							  final String completeUrl = url + "?type=1" + "&status=" + String.valueOf(errorCode);
							  final LoginOptions options = new LoginOptions();
							  options.show = true;
							  options.timeoutEnabled = false;
							  webDialog.loadUrl(completeUrl, options);
						  }
						  catch (SDKException e)
						  {
							  Logger.warn("JPWebDialogController", "cannot show coin purchase complete page.", e);
						  }
					  }
				  }

				  @Override
				  public void onError(final Error error)
				  {
					  Logger.warn("JPWebDialogController", "Cannot complete Olleh purchase:" + error);
					  if (webDialog != null)
					  {
						  webDialog.dismiss();
					  }
				  }
			  });
		  }
	  }

	  @Override
	  public final void stopLoading() {
		  // Stops the current dialog's load without dismissing it, and does nothing when no dialog
		  // is held.
		  if (this.webDialog != null)
		  {
			  this.webDialog.stop();
		  }
	  }
}
