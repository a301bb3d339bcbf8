/*
 * Opens web pages and web-view dialogs for Korean-region social features, and shows or hides the
 * community button. Document requests turn a DocumentType into a path, then go through openPage.
 * openPage hands a URL and a broadcast receiver to the dashboard activity, and calls the caller's
 * DismissCallback when a broadcast carries the matching response id. Friend-request and
 * share-message requests push the delegate into CallbackRegistry and pass the returned id to
 * PartialViewController, whose dialogs look the delegate up again on dismiss. When one of the
 * caught exceptions occurs, the delegate is still called once, so the caller gets a completion
 * signal.
 */
package com.ralnevan.android.social.kr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.CommunityButtonController;
import com.ralnevan.android.jp.widget.CommunityButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.ui.PartialViewController;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public final class Service
{

    /**
     * Maps each DocumentType to its server path; an unmatched type only logs and returns without
     * calling the delegate.
     */
    public static void openDocument(DocumentType targetDoc, OnDialogComplete delegate)
    {
        String path = "";
        switch (targetDoc) {
        case AGREEMENT:
            path = "/thisgame/agreement";
            break;
        case CONTACT:
            path = "/thisgame/inquiry";
            break;
        case SMS_VERIFICATION:
            path = "/thisgame/user_verification";
            break;
        default:
            Logger.d("KR::Service", "unknown documemnt type:" + targetDoc);
            return;
        }
        openDocument(path, delegate);
    }

    /**
     * Always opens through the server redirect page rather than loading the path directly.
     */
    public static void openDocument(String path, OnDialogComplete delegate)
    {
        openPage(path, false, delegate);
    }

    public static void openPage (final String path, boolean openInWebView, final DismissCallback callback) 
    {
        try {
            // A fresh random id ties this request to its reply: the receiver ignores any broadcast
            // whose response_id differs, so dismissals of other pages opened at the same time do
            // not fire this callback.
            String returnAction = UUID.randomUUID().toString();
            BroadcastReceiver bcReceiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    String responseId = intent.getStringExtra("response_id");
                    if(callback != null && returnAction.equals(responseId)) {
                        callback.onDismiss();
                    }
                }
            };

            String appId = Platform.getInstance().getAppId();
            Intent intent = new Intent();
            // Direct mode loads the base URL plus the path as is. Otherwise the path is
            // URL-encoded into the redirect page's query, e.g. /thisgame/agreement becomes
            // path=%2Fthisgame%2Fagreement, followed by the app id.
            if(openInWebView) {
                RalnevanDashboardActivity.openUrl(returnAction, ServerConfig.getInstance().getBaseUrl() + path, bcReceiver);
            } else {
                RalnevanDashboardActivity.openUrl(returnAction, ServerConfig.getInstance().getBaseUrl() + "/_sdk_page_redirect?path=" + URLEncoder.encode(path, "UTF-8") + "&app_id=" + appId, bcReceiver);
            }
        } catch (SDKException e) {
            // If the dashboard cannot be opened or the path cannot be encoded, the callback is
            // called right away, so the caller still gets its completion signal.
            e.printStackTrace();
            if(callback != null) {
                callback.onDismiss();
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            if(callback != null) {
                callback.onDismiss();
            }
        }
    }

    //////////////////////////////////////////
    /// Community Button
    //////////////////////////////////////////
    public static void showCommunityButton(Activity activity, Gravity gravity, String theme)
    {
        // TOP_LEFT is the starting value, so TOP_LEFT itself falls through to the default branch
        // and keeps it.
        CommunityButton.Gravity resolvedGravity = CommunityButton.Gravity.TOP_LEFT;
        switch (gravity) {
        case BOTTOM_LEFT:
            resolvedGravity = CommunityButton.Gravity.BOTTOM_LEFT;
            break;
        case BOTTOM_RIGHT:
            resolvedGravity = CommunityButton.Gravity.BOTTOM_RIGHT;
            break;
        case TOP_RIGHT:
            resolvedGravity = CommunityButton.Gravity.TOP_RIGHT;
            break;
        default:
            break;
        }

        CommunityButtonController.getInstance().show(activity, resolvedGravity, theme);
    }

    static public void hideCommunityButton() {
        CommunityButtonController.getInstance().hide();
    }

    ////////////////////////////////////
    /// Friend Request Sender
    ///////////////////////////////////

    public interface OnFriendRequestComplete extends com.ralnevan.android.social.jp.Service.FriendRequestSenderCallback {
        /**
         * Narrows the shared friend-request callback, so that FriendRequestSenderDialog, which
         * casts the registered object to the shared type, can call it with the selected user ids.
         */
        @Override
        public void onDismiss(ArrayList<String> userIds);
    }

    static public void openFriendRequestSender(ArrayList<String> userIds, OnFriendRequestComplete delegate) {
        // FriendRequestSenderDialog uses this registry id to find the delegate, call it on dismiss
        // and then pop it.
        int callbackId = CallbackRegistry.getInstance().push(delegate);
        PartialViewController ctrl = PartialViewController.getInstance();
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("userIds", userIds);

        try {
            ctrl.show(PartialViewController.PartialViewType.FriendRequestSender, callbackId, data);
        }
        catch (SDKException e) {
            // When the dialog cannot be shown, the delegate receives an empty list, the same
            // result the dialog reports when nothing was sent.
            e.printStackTrace();
            if (delegate != null) {
                delegate.onDismiss(new ArrayList<String>());
            }
        }
    }

    ////////////////////////////////////
    /// Share Message
    ///////////////////////////////////


    public interface OnShareMessageComplete extends com.ralnevan.android.social.jp.Service.ShareMessageCallback {
        @Override
        public void onDismiss();
    }

    static public void shareMessage(String messageText, String titleText, String imagePath, OnShareMessageComplete delegate) {
        // PartialViewController reads the keys message, title and pictureUrl when it builds the
        // share URL.
        int callbackId = CallbackRegistry.getInstance().push(delegate);
        PartialViewController ctrl = PartialViewController.getInstance();
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("message", messageText);
        data.put("title", titleText);
        data.put("pictureUrl", imagePath);

        try {
            ctrl.show(PartialViewController.PartialViewType.ShareMessage, callbackId, data);
        }
        catch (SDKException e) {
            e.printStackTrace();
            if (delegate != null) {
                delegate.onDismiss();
            }
        }
    }


    //////////////
    // Inner Types
    //////////////
    public interface DismissCallback{
        public void onDismiss();
    }

    public enum DocumentType {
        AGREEMENT,
        CONTACT,
        SMS_VERIFICATION,
    }

    /**
     * Callback type accepted by openDocument; because it is a DismissCallback, openPage can call
     * it.
     */
    public interface OnDialogComplete extends DismissCallback {
        @Override
        public void onDismiss();
    }

    /**
     * Screen corner for the community button, mapped one to one onto the widget's own gravity
     * values.
     */
    public enum Gravity {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
    }

}
