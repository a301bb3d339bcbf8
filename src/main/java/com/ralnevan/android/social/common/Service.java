package com.ralnevan.android.social.common;

import android.graphics.Rect;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.leaderboard.JPService;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.utils.Logger;

import java.util.List;

/**
 * The Service object provides static functions to open user profiles, the player inviter, the bank UI and the portal app.
 * 
 * <pre class="prettyprint">
 * // open user profile
 * Service.openUserProfile(userId, new Service.OnDialogComplete() {
 *   public void onDismiss() {
 *     //...
 *   }
 * });
 * </pre>
 */
public final class Service {

    /**
     * Callback interface that receives the result of opening a dialog.
     */
    public interface OnDialogComplete {
        /**
         * Called when the dialog is dismissed.
         */
        void onDismiss();
    }
    
    /**
     * Callback interface that receives the result of calling openPlayerInviter.
     */
    public interface OnPlayerInviterComplete {
        /**
         * The close handler that receives the invited players after inviting is done.
         */
        void onInviteSent(List<String> recipientIds);
        
        /**
         * Called when the player inviter is dismissed.
         */
        void onDismiss();
    }
    
    /**
     * Opens user profile view of recipientId.
     * 
     * @param recipientId
     *          userId of the recipient user
     * @param onDialogComplete
     *          callback to be called when user profile view is closed.
     */
    public static void openUserProfile(final String recipientId, 
                                       final OnDialogComplete onDialogComplete) {
        
        if (Platform.isJapan()) {
            JPService.openUserProfile(recipientId, onDialogComplete);
        }
        else if (Platform.isKorea()) {
            JPService.openUserProfile(recipientId, onDialogComplete);
        }
    }
    
    /**
     * Display a player inviter to allow the player to select the users to invite.
     * 
     * @param defaultMessage
     *          The default message for the invitation.
     * @param invitationPictureUrl
     *          The URL of the picture for the invitation.
     * @param onPlayerInviterComplete
     *          callback to be called when player inviter is closed
     */
    public static void openPlayerInviter(final String defaultMessage, 
                                                    final String invitationPictureUrl, 
                                                    final OnPlayerInviterComplete onPlayerInviterComplete) {
        Logger.debug("Service", "openPlayerInviter: " + defaultMessage + ", " + invitationPictureUrl + ")");
        ActivityStorage.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (Platform.isJapan()) {
                    JPService.openPlayerInviter(defaultMessage, invitationPictureUrl, onPlayerInviterComplete);
                }
                else if (Platform.isKorea()) {
                    JPService.openPlayerInviter(defaultMessage, invitationPictureUrl, onPlayerInviterComplete);
                }
            }
        });
    }
    
    /**
     * Shows the bank UI.
     * 
     * @param onDialogComplete
     *          callback to be called when Bank UI is closed.
     */
    public static void showBankUi(final OnDialogComplete onDialogComplete) {
        if (Platform.isJapan()) {
            JPService.checkOrphanedReceipt2(onDialogComplete);
        }
        else if (Platform.isKorea()) {
            JPService.checkOrphanedReceipt2(onDialogComplete);
        }
    }
    
    /**
     * Returns balanceButton object that matches the argument in-game rectangle.
     * 
     * @param rect
     *          argument should be instance of android.graphics.Rect
     * @return balanceButton object
     */
    public static BalanceButton getBalanceButton(final Rect rect) {
        BalanceButton balanceButton = null;
        if (Platform.isJapan()) {
            balanceButton = JPService.getBalanceButton(rect);
        }
        else if (Platform.isKorea()) {
            balanceButton = JPService.getBalanceButton(rect);
        }
        return balanceButton;      
    }
    
    /**
     * Returns balanceButton object that matches the specified width and height.
     * 
     * @param width
     *          width of the button to be created
     * @param height
     *          height of the button to be created
     * @return balanceButton object
     */
    public static BalanceButton getBalanceButton(final int width, final int height) {
        BalanceButton balanceButton = null;
        if (Platform.isJapan()) {
            balanceButton = JPService.getSizedBalanceButton(width, height);
        }
        else if (Platform.isKorea()) {
            balanceButton = JPService.getSizedBalanceButton(width, height);
        }
        return balanceButton;      
    }

    /**
     * Launch the portal app.
     * 
     * @param onDialogComplete
     *          callback to be called when portal app is closed.
     */
    public static void launchPortalApp(final OnDialogComplete onDialogComplete) {
        if (Platform.isJapan()) {
            JPService.launchPortalApp(onDialogComplete);
        }
        else if (Platform.isKorea()) {
            JPService.launchPortalApp(onDialogComplete);
        }
    }

    /**
     * Displays community UI.
     * 
     * @param callback
     *          callback which is called when the UI is closed.
     */
    public static void showCommunityUI(final OnDialogComplete callback) {
        JPService.launchPortalApp(callback);
    }
}
