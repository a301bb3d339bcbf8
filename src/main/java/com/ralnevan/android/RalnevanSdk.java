/*
 * The login controller of the SDK. Platform creates the regional implementation
 * (jp.JPLoginController) at initialisation and registers it here; Ralnevan, the dashboard, the web
 * clients and the dialogs reach it through getInstance. The abstract methods are the login,
 * logout and session steps the implementation carries out; the concrete ones are state and helpers
 * every implementation shares: the virtual currency names the login hands over, the readiness
 * check, and the refresh of the balance buttons and community badge after a purchase.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.jp.BalanceController;
import com.ralnevan.android.jp.CommunityButtonController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

public abstract class RalnevanSdk {

    private static RalnevanSdk instance = null;

    private String currencyName = "";
    private String currencyUnit = "";

    /**
     * @return the login controller
     * @throws SDKException before Platform has set one
     */
    public static RalnevanSdk getInstance() throws SDKException {
        if (instance == null) {
            throw new SDKException("Login controller is not initialized yet.");
        }
        return instance;
    }

    public static void setLoginController(RalnevanSdk controller) {
        instance = controller;
    }

    // ---- Login ----

    public abstract void checkLoginStatus() throws SDKException;

    public abstract void showLogin(boolean cancelable) throws SDKException;

    public abstract void cancelLogin() throws SDKException;

    public abstract void loginWithDebugAuth(String loginId, String loginPass);

    public abstract void notifyLoginRequired();

    public abstract void onLoginComplete();

    public abstract void onLoginCancel();

    public abstract void onLoginFailed(Error error);

    public abstract void hideSplash();

    // ---- Commands and callbacks from the SDK's web pages ----

    public abstract void handleCallbackUrl(String url) throws SDKException;

    public abstract void handleLoginCallback(String url) throws SDKException;

    public abstract void handleLoginSdkOutCallback(String url);

    public abstract void handleNgcoreCommand(String url);

    public abstract void handleTokenUpdateResponse(String url);

    public abstract boolean isAllowedHost(String domain);

    public abstract void updateCookies();

    // ---- Logout and session ----

    public abstract void logout(Ralnevan.OnLogoutComplete complete);

    /**
     * Logs out by loading the logout page with the given loader.
     */
    public abstract void logoutWithWebView(Ralnevan.OnLogoutComplete complete, UrlHandler loader);

    public abstract void logoutViaDialog(Ralnevan.OnLogoutComplete complete);

    /**
     * Forgets the user's session; with deleteAllData also the SDK cookies.
     */
    public abstract void deleteUserSession(boolean deleteAllData);

    /**
     * Ends the signed-in session after the app's own scheme was opened from an SDK page.
     */
    public void shutdown() {
        deleteUserSession(false);
    }

    // ---- Activity lifecycle ----

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onStop();

    // ---- Shared state and helpers ----

    /**
     * Registers a receiver for the SDK's local broadcasts (those RalnevanProxyActivity sends).
     */
    protected void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Activity activity = ActivityStorage.getInstance().getCurrentActivity();
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(receiver, filter);
    }

    /** Sets the name of the app's virtual currency ("vc_name"). */
    public void setVcName(String name) {
        currencyName = name;
    }

    /** Sets the unit of the app's virtual currency ("vc_unit_name"). */
    public void setVcUnitName(String unitName) {
        currencyUnit = unitName;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public String getCurrencyUnit() {
        return currencyUnit;
    }

    /**
     * @return the signed-in user's id, or an empty string before login
     */
    public String getUserName() {
        String userId = UserManager.getInstance().getUserId();
        return userId == null ? "" : userId;
    }

    /**
     * @throws SDKException unless Ralnevan.initialize has finished
     */
    public void checkInitialized() throws SDKException {
        if (!Ralnevan.isReady()) {
            throw new SDKException("Ralnevan system is not initialized.");
        }
    }

    /**
     * Refreshes what shows the user's state after a purchase or a login change: the balance
     * buttons and the community button's badge.
     */
    public void refreshState() throws SDKException {
        checkInitialized();
        BalanceController balanceController = BalanceController.getInstance();
        if (balanceController != null) {
            balanceController.updateButtons();
        }
        try {
            CommunityButtonController.getInstance().refreshBadge();
        } catch (RuntimeException e) {
            Logger.debug("RalnevanSdk", "Could not update notification badge.");
        }
    }
}
