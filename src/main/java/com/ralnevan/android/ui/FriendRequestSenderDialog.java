/*
 * Shows the friend-request web page in a partial-view dialog and reports which user ids the page
 * says were sent. The web client records the list when the page issues the friend_request_sent
 * command. The dismiss listener then passes the latest list to the callback registered under this
 * dialog's callback id, and pops that callback from CallbackRegistry.
 */
package com.ralnevan.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.jp.Service;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.jp.widget.UploadWebView;

import java.util.ArrayList;

/**
 * For internal use in the SDK.
 *
 * A WebView dialog window for selecting and sending friend requests to other users.
 *
 */
public final class FriendRequestSenderDialog extends PartialViewDialog
{
    /**
     * Starts empty, so a dialog closed before any request is sent reports an empty list; each
     * later command replaces the whole list.
     */
    private ArrayList<String> selectedUserIds = new ArrayList<String>();

    public FriendRequestSenderDialog(Context context, int callbackId) throws SDKException {
        super(context, callbackId);
        setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                Logger.i("FriendRequestSenderDialog", "WebView dialog onDismiss");

                // The callback is called before it is popped, so it is still registered while it
                // runs.
                Service.FriendRequestSenderCallback onDismissCbk = (Service.FriendRequestSenderCallback) CallbackRegistry.getInstance().get(Integer.toString(getCallbackId()));
                if (onDismissCbk != null) {
                    onDismissCbk.onDismiss(selectedUserIds);
                    CallbackRegistry.getInstance().pop(Integer.toString(getCallbackId()));
                } else {
                    Logger.e("FriendRequestSenderDialog", "Invalid callback!");
                }
            }
        });
    }

    @Override
    protected void initWebView() throws SDKException {
        UploadWebView insWebView = new UploadWebView(getOwnerActivity());
        setWebViewClient(new FriendRequestWebClient(insWebView));
        setWebView(insWebView);
    }

    private final class FriendRequestWebClient extends DialogWebViewClient
    {
        public FriendRequestWebClient(WebView view) throws SDKException {
            super(view);
        }
        @Override
        protected void handleNgcoreCommand(WebView view, String url, Bundle bundle) throws SDKException {
            super.handleNgcoreCommand(view, url, bundle);

            if(url.startsWith("ngcore:///friend_request_sent"))
            {
                // Only the friend_request_sent command updates the list; other commands get only
                // the inherited handling above.
                selectedUserIds = parseListParam(url, "user_ids");
            }
        }
    }

}
