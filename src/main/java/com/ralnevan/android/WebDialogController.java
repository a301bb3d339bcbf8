/*
 * The web dialog of the SDK (nickname registration, logout, coin purchase result pages). Platform
 * sets the regional implementation (jp.JPWebDialogController) at initialisation; the dialog itself
 * reports its page loads, ngcore commands, errors and dismissal back through the handleOn* methods,
 * and the controller passes them on to its WebDialogListeners.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

import java.util.HashMap;

public abstract class WebDialogController {

    private static WebDialogController instance = null;

    /**
     * Told about the events of the web dialog.
     */
    public interface WebDialogListener {
        void onPageFinished(String url);

        void onNgCommand(String command, HashMap<String, String> params);

        void onDismiss();

        void onError();
    }

    public static WebDialogController getInstance() throws SDKException {
        if (instance == null) {
            throw new SDKException("WebDialogController is not initialized yet.");
        }
        return instance;
    }

    public static void setController(WebDialogController controller) {
        instance = controller;
    }

    public abstract void loadUrl(String url, LoginOptions options) throws SDKException;

    public abstract void enableCancel();

    public abstract void registerNickname(String hint, Ralnevan.OnNicknameRegistrationComplete callback);

    public abstract void dismissDialog();

    public abstract void stopLoading();

    public abstract void handleOnNgCommand(String ngCommand, HashMap<String, String> ngCommandParameters);

    public abstract void handleOnPageFinished(String url);

    public abstract void handleOnError(Error error);

    public abstract void handleOnDismiss();

    public abstract void handleOrderCommand(String orderData);

    public abstract void handleTStoreCommand(String orderData);

    public abstract void handleOllehCommand(String orderData);

    public abstract void addListener(WebDialogListener listener);

    public abstract void removeListener(WebDialogListener listener);
}
