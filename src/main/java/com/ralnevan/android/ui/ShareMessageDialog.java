/*
 * Shows the share-message web page in a partial-view dialog. It notifies the ShareMessageCallback
 * registered under the dialog's callback id when the dialog is dismissed. The share_message_sent
 * command triggers no extra action beyond the inherited handling, so the delegate learns only of
 * the dismissal, not whether a message went out. The callback is called and then popped from
 * CallbackRegistry; if none is registered, only an error is logged.
 */
package com.ralnevan.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralnevan.android.jp.widget.UploadWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.jp.Service;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

/**
 * For internal use in the SDK.
 * 
 * A WebView dialog window for sharing images and their captions with other users.
 * 
 */
public final class ShareMessageDialog extends PartialViewDialog
{
    public ShareMessageDialog(Context context, int callbackId) throws SDKException {
        super(context, callbackId);

        setOnDismissListener(new DialogInterface.OnDismissListener(){

            @Override
            public void onDismiss(DialogInterface arg0) {
                Logger.i("ShareMessageDialog", "WebView dialog onDismiss");

                Service.ShareMessageCallback onDismissCbk = (Service.ShareMessageCallback) CallbackRegistry.getInstance().get(Integer.toString(getCallbackId()));
                if (onDismissCbk != null) {
                    onDismissCbk.onDismiss();
                    CallbackRegistry.getInstance().pop(Integer.toString(getCallbackId()));
                }
                else {
                    Logger.e("ShareMessageDialog", "Invalid callback!");
                }
            }
        });
    }

    @Override
    protected void initWebView() throws SDKException {
        // Uses an UploadWebView, the same view type the other partial-view dialogs here create,
        // paired with this dialog's own web client.
        UploadWebView insWebView = new UploadWebView(getOwnerActivity());
        setWebViewClient(new ShareMessageWebClient(insWebView));
        setWebView( insWebView);
    }

    private final class ShareMessageWebClient extends DialogWebViewClient
    {
        public ShareMessageWebClient(WebView view) throws SDKException {
            super(view);
        }

        @Override
        protected void handleNgcoreCommand(WebView view, String url, Bundle bundle) throws SDKException {
            super.handleNgcoreCommand(view, url, bundle);

            if(url.startsWith("ngcore:///share_message_sent"))
            {
            }
        }
    }

}
