/*
 * Shows the user-upgrade page in a web view inside a partial-view dialog and reports when it ends
 * to a listener the caller registered. The dialog is built with a callback id that was pushed into
 * CallbackRegistry. When the page navigates to the upgrade callback URL, the inner web view client
 * reads the status and cancels the dialog. Cancelling dismisses it, and the dismiss listener then
 * fetches the listener by id, calls its onDismiss and removes it from the registry.
 */
package com.ralnevan.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.jp.widget.UploadWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.UrlUtils;

/**
 * Dialog that displays an upgrade dialog to allow to upgrade user.
 * 
 */
public final class UpgradeUserDialog extends PartialViewDialog {
    private static final String DEBUG_TAG = "UpgradeUserDialog";

    /**
     * Constructs a new UpgradeUserDialog object.
     * 
     * @param context
     *            Activity used for display UpgradeUser dialog.
     * @param onCompleteCallbackId
     *            OnUpgradeUserComplete callback id.
     * @throws SDKException
     *             Thrown by the dialog setup.
     */
    public UpgradeUserDialog(Context context, int onCompleteCallbackId) throws SDKException {
        super(context, onCompleteCallbackId);
        // The registry is keyed by the decimal string of the id, so the int is converted the same
        // way push stored it. The listener is popped after it is called, so it runs once; a second
        // dismiss finds nothing and only logs an error.
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
            	Logger.debug(DEBUG_TAG, "WebView dialog onDismiss");
        		Ralnevan.OnUpgradeDialogComplete callback 
        			= (Ralnevan.OnUpgradeDialogComplete) CallbackRegistry.getInstance().get(
                        Integer.toString(getCallbackId()));

                if (callback != null) {
                    callback.onDismiss();
                    Logger.debug(DEBUG_TAG, "Now callback " +Integer.toString(getCallbackId())
                    		+ " is poped");
                    CallbackRegistry.getInstance().pop(Integer.toString(getCallbackId()));	
                } else {
                	Logger.error(DEBUG_TAG, "Invalid callback!");
                }
            }
        });
    }

    @Override
    protected final void initWebView() throws SDKException {
        // The web view is built on the dialog's owner activity, not on the context passed to the
        // constructor.
        UploadWebView webView = new UploadWebView(this.getOwnerActivity());
        setWebViewClient(new UpgradeWebViewClient(webView));
        setWebView(webView);
    }
    
    private final class UpgradeWebViewClient extends DialogWebViewClient {
        public UpgradeWebViewClient(WebView webView) throws SDKException {
            super(webView);
        }
        
        @Override
        protected final void handleNgcoreCommand(WebView view, String url,
                Bundle parameters) throws SDKException {
            // The base class handles the URL first; only after that is the upgrade callback
            // recognized here.
            super.handleNgcoreCommand(view, url, parameters);
            if (url.startsWith("ngcore:///upgrade_callback")) {
                // The bundle passed in is replaced by the query parameters parsed from the URL
                // itself. Every status, including one not listed below, ends in cancel(), which
                // dismisses the dialog and so fires the dismiss listener above; only "error" is
                // logged.
                parameters = UrlUtils
                    .parseUrlToBundle(url);
                String status = parameters.getString("status");
                
                if (status.equals("success")) {
            		// upgrade is successful
            	} else if (status.equals("already_upgraded")) {
            		// the user is already an upgraded user
            	} else if (status.equals("cancel")) {
        		} else if (status.equals("error")) {
            		// a server error happened
            		Logger.error(DEBUG_TAG, "Error. User upgrade failed.");
            	}
                UpgradeUserDialog.this.cancel();
            }
        }
        
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	Logger.debug(DEBUG_TAG, "onReceivedError" + errorCode + ":" + description + ":" + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
