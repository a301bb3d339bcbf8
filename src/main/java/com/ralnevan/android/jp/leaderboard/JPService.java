/*
 * Static entry points that open SDK screens (a user profile, the player inviter, the coin purchase
 * page and the portal dialog) and build balance buttons for the current activity. Dashboard pages
 * all go through openDashboardUrl. It tags each request with a random id and calls the listener's
 * onDismiss once a broadcast carrying that id as response_id arrives. checkOrphanedReceipt2 first
 * asks the in-app billing controller, when it is available and enabled, to look for an unconsumed
 * purchase, and picks the dashboard page from the outcome, falling back to the coin page. Whenever
 * an SDKException stops a screen from opening, a non-null listener gets onDismiss at once, so
 * callers are not left waiting.
 */
package com.ralnevan.android.jp.leaderboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.ui.PartialViewController;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.util.HashMap;
import java.util.UUID;

/**
 * SDKサービス
 */
public final class JPService {
    
    /**
     * Shows the profile dialog for the given OpenSocial id. A null id is passed on as an empty
     * string rather than rejected.
     */
    public static void openUserProfile(String openSocialId, final Service.OnDialogComplete listener) {
        try {
            if (openSocialId == null)
                openSocialId = "";
            // On success the listener goes to the platform dialog, which owns the dismiss callback
            // from here on.
            Platform.getInstance().showDialogFor(openSocialId, listener);
        } catch (SDKException e) {
            Logger.error("JPService", "openUserPrafile() failure.", e);
            if (listener != null)
                listener.onDismiss();
        }
    }
    
    /**
     * Opens the player inviter partial view. A null message or picture URL becomes an empty
     * string, so both keys are always present in the parameter map handed to the controller.
     */
    public static void openPlayerInviter(String defaultMessage, String invitationPictureUrl,
            final Service.OnPlayerInviterComplete listener) {
        if (defaultMessage == null)
            defaultMessage = "";
        if (invitationPictureUrl == null)
            invitationPictureUrl = "";
        // Only the integer token returned for the listener is handed to the controller together
        // with the view type; the listener object itself is not passed.
        final int token = CallbackRegistry.getInstance()
                .push(listener);

        PartialViewController controller = PartialViewController.getInstance();
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("defaultMessage", defaultMessage);
        param.put("invitationPictureUrl", invitationPictureUrl);
        
        try {
            controller.show(PartialViewController.PartialViewType.PlayerInviter, token, param);
        } catch (SDKException e) {
            e.printStackTrace();
            // The listener is already registered under the token at this point, yet on failure it
            // is told to dismiss directly.
            if (listener != null)
                listener.onDismiss();
        }
    }
    
    
    /**
     * Routes the user to a purchase-related dashboard page. With billing v3 available and enabled,
     * the orphan check decides the page. Consumed goes to the orphan-consumed path. Result -4 goes
     * to the plain coin page, and any other result to the orphan-result path. An error goes to the
     * orphan-error path, except error -1012, where nothing opens. In every other case the coin
     * page opens directly.
     */
    public static  void checkOrphanedReceipt2(final Service.OnDialogComplete listener) {
        
        
        if (GoogleInAppBillingV3Controller.isAvailable()) {
            
            if ( GoogleInAppBillingV3Controller.isEnabled() ) {
                GoogleInAppBillingV3Controller.getInstance().checkOrphanedReceipt(
                        new GoogleInAppBillingV3Controller.OrphanedReceiptCallback() {
                            
                            @Override
                            public final void onConsumed() {
                                
                                Logger
                                        .debug("JPService",
                                                "Orphened item was found, and consumed successfully.");
                                try {
                                    // The full URL is the server base URL followed directly by the
                                    // controller's path, with no separator added between them.
                                    openDashboardUrl( ServerConfig.getInstance()
                                            .getBaseUrl()
                                            + GoogleInAppBillingV3Controller.getOrphanConsumedPath(), listener );
                                } catch (SDKException e) {
                                    e.printStackTrace();
                                    if (listener != null)
                                        listener.onDismiss();
                                }
                                
                            }
                            
                            @Override
                            public final void onResult(int errorNo) {
                                // Only -4 leads to the coin page; every other result number,
                                // including 0, opens the orphan-result page.
                                if (errorNo == -4) {
                                    // -4 is no item error
                                    Logger.debug("JPService",
                                            "Orphened item was not found.");
                                    openCoinPage(listener);
                                    
                                } else {
                                    Logger
                                            .debug("JPService",
                                                    "Orphened item was found, and consumed successfully.");
                                    try {
                                        openDashboardUrl( ServerConfig.getInstance()
                                                .getBaseUrl()
                                                + GoogleInAppBillingV3Controller
                                                        .getOrphanResultPath(), listener );
                                    } catch (SDKException e) {
                                        e.printStackTrace();
                                        if (listener != null)
                                            listener.onDismiss();
                                    }
                                    
                                }
                            }
                            
                            @Override
                            public final void onError(int errorNo,
                                    String errorMesssage) {
                                Logger
                                        .debug("JPService",
                                                "checkOrphanedReceipt() got error:"
                                                        + errorNo
                                                        + ":"
                                                        + errorMesssage);
                                // For -1012 no page opens and onDismiss is not called, so a caller
                                // waiting on the listener gets no callback from this branch.
                                if (errorNo == -1012) {
                                    // user action thing.
                                    // do nothing..
                                    
                                } else {
                                    try {
                                        openDashboardUrl( ServerConfig.getInstance()
                                                .getBaseUrl()
                                                + GoogleInAppBillingV3Controller
                                                        .getOrphanErrorPath(), listener );
                                    } catch (SDKException e) {
                                        e.printStackTrace();
                                        if (listener != null)
                                            listener.onDismiss();
                                    }
                                }
                            }
                        } );
            } else {
                openCoinPage(listener);
            }
        } else {
            // Billing v3 not available at all takes the same route as available but disabled:
            // straight to the coin page.
            openCoinPage(listener);
        }
    }
    
    /**
     * Builds the coin page URL from region and store. Korea uses /_coin_callback with a leading
     * code=APP parameter, whatever the store. Otherwise Google Market builds use /_vc_iab_t and
     * all others /_coin_t. Example: a non-Korean Google Market app with id 123 gets the base URL
     * plus /_vc_iab_t?app_id=123&location=500.
     */
    private static void openCoinPage(Service.OnDialogComplete listener) {
        try {
            String coinBaseUrl = "";
            if (Platform.isKorea()) {
                coinBaseUrl = "/_coin_callback";
            } else {
                if (Platform.isGoogleMarket()) {
                    coinBaseUrl = "/_vc_iab_t";
                } else {
                    coinBaseUrl = "/_coin_t";
                }
            }
            // The trailing question mark is added unconditionally, so the optional code=APP& sits
            // directly in front of app_id.
            String url = ServerConfig.getInstance().getBaseUrl() + coinBaseUrl + "?";
            if (Platform.isKorea()) {
                url += "code=APP&";
            }
            url += "app_id=" + Platform.getInstance().getAppId();
            url += "&location=500";
            
            // Any SDKException from the base URL or app id lookup is caught below and turns into
            // an immediate onDismiss.
            openDashboardUrl(url, listener);
        } catch (SDKException e) {
            e.printStackTrace();
            if (listener != null)
                listener.onDismiss();
        }
    }
    
    /**
     * Opens the URL in the dashboard activity with a fresh UUID as the request id. The receiver
     * ignores broadcasts whose response_id differs, so concurrent dashboard requests cannot
     * dismiss each other's listeners.
     */
    private static void openDashboardUrl(String url, final Service.OnDialogComplete listener) {
        final String requestId = UUID.randomUUID().toString();
        
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String responseId = intent
                        .getStringExtra("response_id");
                if (requestId.equals(responseId)) {
                    if (listener != null)
                        listener.onDismiss();
                }
            }
        };
        
        RalnevanDashboardActivity.openUrl(requestId, url, receiver);
    }
    
    /**
     * Creates a balance button for the current activity, choosing the class by server region; JP
     * and KR both get JPBalanceButton. A null bounds becomes an empty Rect. If reading the region
     * throws, the error is logged and null is returned, so callers must handle a null button.
     */
    public static BalanceButton getBalanceButton(Rect bounds) {
       
        if ( bounds == null )
            bounds = new Rect();
        BalanceButton result =null;
        
        Ralnevan.Region region ;
        
        try {
            region = ServerConfig.getInstance().getRegion() ;
        } catch (SDKException e) {
            
            Logger.error("JPService", "getBalanceButton error:", e);
            
            return result;
        }
        
        // The button is built against whatever activity ActivityStorage holds as current at call
        // time.
        Activity activity = ActivityStorage.getInstance().getCurrentActivity();
        
        
        switch( region ) {
            case JP:
                result = new JPBalanceButton(activity);
                break;
            case KR:
                result= new JPBalanceButton(activity);
                break;
        }
        
        // Sizes the view and its drawing buffer from the bounds, paints the placeholder face and
        // starts the first balance fetch.
        result.initialize(bounds);
        return result;
    }
    
    /**
     * Same flow as getBalanceButton, but sized from a width and height, which JPBalanceButton
     * turns into a frame at origin 0,0.
     */
    public static BalanceButton getSizedBalanceButton( int widthDip, int heightDip ) {
        BalanceButton result =null;
         
         Ralnevan.Region region ;
         
         try {
             region = ServerConfig.getInstance().getRegion() ;
         } catch (SDKException e) {
             
             Logger.error("JPService", "getBalanceButton error:", e);
             
             return result;
         }
         
         Activity activity = ActivityStorage.getInstance().getCurrentActivity();
         
         
         switch( region ) {
             case JP:
                 result = new JPBalanceButton(activity);
                 break;
             case KR:
                 result= new JPBalanceButton(activity);
                 break;
         }
         
         result.initialize( widthDip, heightDip);
         return result;
     }
    
    /**
     * ポータルアプリの起動
     * @param listener 終了時に呼ばれるコールバック
     */
    public static void launchPortalApp(final Service.OnDialogComplete listener) {
        // Opens the portal dialog. On SDKException the failure is logged and the listener
        // dismissed, so the caller still gets its completion.
        try {
                Platform.getInstance().showDialog(listener);
        } catch (SDKException e) {
            Logger.error("JPService", "launchPortalApp() failure.", e);
            if (listener != null)
                listener.onDismiss();
        }
    }
}
