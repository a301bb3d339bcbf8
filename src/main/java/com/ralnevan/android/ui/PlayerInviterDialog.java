/*
 * Shows the player-invite web page in a partial-view dialog and passes its results to the
 * OnPlayerInviterComplete registered under the dialog's callback id. The web client reports each
 * invite command from the page through onInviteSent while the callback is registered. The dismiss
 * listener then calls onDismiss and pops the callback from CallbackRegistry; if none is found, it
 * only logs an error.
 */
package com.ralnevan.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralnevan.android.jp.widget.UploadWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

/**
 * For internal use in the SDK.
 * 
 * A WebView dialog window for inviting friends to play the game.
 * 
 */
public final class PlayerInviterDialog extends PartialViewDialog
{
    public PlayerInviterDialog(Context context, int callbackId) throws SDKException {
        super(context, callbackId);

        setOnDismissListener(new DialogInterface.OnDismissListener(){

            @Override
            public void onDismiss(DialogInterface arg0) {
                Logger.i("PlayerInviterDialog", "WebView dialog onDismiss");

                Service.OnPlayerInviterComplete onDismissCbk = (Service.OnPlayerInviterComplete) CallbackRegistry.getInstance().get(Integer.toString(getCallbackId()));
                if (onDismissCbk != null) {
                    onDismissCbk.onDismiss();
                    CallbackRegistry.getInstance().pop(Integer.toString(getCallbackId()));
                }
                else {
                    Logger.e("PlayerInviterDialog", "Invalid callback!");
                }
            }
        });

        // Unlike the friend-request and share-message dialogs, this one disables back navigation.
        disableBackNavigation();
    }

    @Override
    protected void initWebView() throws SDKException {
        UploadWebView insWebView = new UploadWebView(getOwnerActivity());
        setWebViewClient(new PlayerInviterWebClient(insWebView));
        setWebView( insWebView);
    }

    private final class PlayerInviterWebClient extends DialogWebViewClient
    {
        public PlayerInviterWebClient(WebView view) throws SDKException {
            super(view);
        }

        @Override
        protected void handleNgcoreCommand(WebView view, String url, Bundle bundle) throws SDKException {
            super.handleNgcoreCommand(view, url, bundle);

            // The lookup happens on every command, after the inherited handling. With no
            // registered callback, the command gets only that inherited handling and an error log.
            Service.OnPlayerInviterComplete onCompleteCbk = (Service.OnPlayerInviterComplete) CallbackRegistry.getInstance().get(Integer.toString(getCallbackId()));
            if(onCompleteCbk == null) {
                Logger.e("PlayerInviterDialog", "Invalid callback!");
                return;
            }

            // Both command forms carry the invited ids in inv_list, and each one is reported, so
            // the delegate may hear about several sends before the dialog closes.
            if(url.startsWith("ngcore:///invitation_sent")
                || url.startsWith("ngcore:///users_invited")) {
                onCompleteCbk.onInviteSent(parseListParam(url, "inv_list"));
            }

        }
    }

}
