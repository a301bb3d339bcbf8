/*
 * Exposes static entry points for platform dialogs and the community button, mapping local enums
 * onto the values other components expect and handing the work on. openDocument turns a
 * DocumentType into a page path and a lite flag, then passes both with the listener to openPage in
 * the kr Service. The community button and share calls post their work to the UI thread of an
 * Activity: either the one passed in, or the one held by ActivityStorage. shareMessage registers
 * its listener in CallbackRegistry and sends the registry id with the dialog request. If the
 * dialog fails to launch, it calls the listener itself and pops the id.
 */
package com.ralnevan.android.social.jp;

import android.app.Activity;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.jp.CommunityButtonController;
import com.ralnevan.android.jp.widget.CommunityButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.ui.PartialViewController;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Ralnevan Japan specific social services
 */
public final class Service {

    /**
     * CallbackListener called when the document dialog has finished displaying
     * 
     *        ----- - onDismiss() invoked upon dismiss / cancel
     */
    public interface OnDialogComplete extends com.ralnevan.android.social.kr.Service.DismissCallback {
        /**
         * Extending DismissCallback lets openDocument hand this same listener straight to openPage
         * in the kr Service.
         */
        @Override
        public void onDismiss();
    }

    /**
     * Callback listener called when message dialog has finished being processed
     * 
     *        ----- - onDismiss() invoked upon dismiss / cancel
     */
    public interface OnShareMessageComplete extends ShareMessageCallback {
        /**
         * This is the listener shareMessage pushes to CallbackRegistry, and the one it calls
         * directly when the dialog cannot launch.
         */
        @Override
        public void onDismiss();
    }
    
    /**
     * For modal dialog with a return value
     * 
     *        ----- - onDismiss() invoked when the dialog is dismissed, with an ArrayList of strings
     */
    public interface FriendRequestSenderCallback {
        public void onDismiss(ArrayList<String> values);
    }

    /**
     * CallbackListener for when dimsiss is triggered for modal dialogs
     * 
     *        ----- - onDismiss() invoked upon dismiss / cancel
     */
    public interface ShareMessageCallback {
        public void onDismiss();
    }

    /**
     * Determine which Document to display via openDocument() methods
     *
     * -LEGAL : Display RalnevanJP Legal information for Commerce Law 
     * -AGREEMENT : Display RalnevanJp Terms of Service Agreement 
     * -CONTACT : Display RalnevanJP Help Center Contact information
     */
    public static enum DocumentType {
        /**
         * Every constant has its own case in openDocument, but only TOS_LITE and AGREEMENT_LITE
         * set the lite flag.
         */
        LEGAL, AGREEMENT, CONTACT, TOS_LITE, AGREEMENT_LITE, SMS_VERIFICATION
    }

    /**
     * Possible locations to anchor Community Button 
     */
    public static enum Gravity {
        /**
         * Mirrors CommunityButton.Gravity one to one, but showCommunityButton translates it by
         * hand. A constant added here without a matching case there falls back to TOP_LEFT.
         */
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    /**
     * Opens the RalnevanJP document selected by documentType
     * 
     * @param documentType the desired document to load
     */
    public static void openDocument(final DocumentType documentType, final OnDialogComplete listener) {
        // Every named case below replaces path, and lite stays false unless a case sets it.
        String path = "";
        boolean lite = false;
        switch (documentType) {
        case LEGAL:
            path = "/thisgame/tokushoho";
            break;
        case CONTACT:
            path = "/thisgame/inquiry";
            break;
        case TOS_LITE:
            lite = true;
            path = "/kiyaku/index_light_fr.html";
            break;
        case AGREEMENT_LITE:
            lite = true;
            path = "/kiyaku/agreement_fr.html";
            break;
        case SMS_VERIFICATION:
            path = "/thisgame/user_verification";
            break;
        case AGREEMENT:
            path = "/thisgame/agreement";
            break;
        default:
            Logger.debug("JP::Service", "unknown documemnt type: " + documentType);
            path = "";
            break;
        }

        // The path and lite flag go on with the caller's listener, and this method returns at
        // once; any dismiss notification comes through openPage.
        com.ralnevan.android.social.kr.Service.openPage(path, lite, listener);
    }

    /**
     * Shows MBL community button
     * 
     * @param activity	activity to show community button on top of
     * @param gravity	designated anchor from TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
     * @param defaultIcon string passed on to the community button
     */
    public static void showCommunityButton(final Activity activity, final Gravity gravity, final String defaultIcon) {
        // The gravity switch and the show call both run later on the activity's UI thread, because
        // Android views may only be changed there; the caller returns before the button appears.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // TOP_LEFT is the starting value, so the default branch covers TOP_LEFT itself as
                // well as any unmapped constant.
                CommunityButton.Gravity communityGravity = CommunityButton.Gravity.TOP_LEFT;
                switch (gravity) {
                case TOP_RIGHT:
                    communityGravity = CommunityButton.Gravity.TOP_RIGHT;
                    break;
                case BOTTOM_LEFT:
                    communityGravity = CommunityButton.Gravity.BOTTOM_LEFT;
                    break;
                case BOTTOM_RIGHT:
                    communityGravity = CommunityButton.Gravity.BOTTOM_RIGHT;
                    break;
                default:
                    break;
                }

                CommunityButtonController.getInstance().show(activity, communityGravity, defaultIcon);
            }
        });
    }

    /**
     * Hides MBL community button if visible
     */
    public static void hideCommunityButton() {
        // Uses the activity held by ActivityStorage rather than one from the caller, so an
        // activity must have been stored before this is called.
        final Activity activity = ActivityStorage.getInstance().getActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommunityButtonController.getInstance().hide();
            }
        });
    }

    /**
     * Display share dialog message
     * 
     * @param shareDialogMessage	message to share
     * @param shareDialogTitle		title of dialog
     * @param imageURI          	URL of the picture to share with the message
     * @param listener          	callback invoked when the dialog is dismissed
     */
    public static void shareMessage(final String shareDialogMessage, final String shareDialogTitle, final String imageURI, final OnShareMessageComplete listener) {
        final Activity activity = ActivityStorage.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is registered first so that its id can travel with the dialog
                // request; in this method the matching pop happens only on the failure path below.
                int id = CallbackRegistry.getInstance().push(listener);

                PartialViewController pv = PartialViewController.getInstance();
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("message", shareDialogMessage);
                params.put("title", shareDialogTitle);
                // imageURI goes under the pictureUrl key, and all three values are put as given,
                // since HashMap accepts null values.
                params.put("pictureUrl", imageURI);
                try {
                    pv.show(PartialViewController.PartialViewType.ShareMessage, id, params);
                } catch (SDKException e) {
                    e.printStackTrace();

                    // dismiss immediately if dialog fails to launch
                    if (listener != null) {
                        // Reports the dismiss directly, then pops the registration using the same
                        // id in string form.
                        listener.onDismiss();
                        CallbackRegistry.getInstance().pop(String.valueOf(id));
                    }
                }
            }
        });
    }

}
