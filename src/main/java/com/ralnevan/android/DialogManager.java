/*
 * The native alert dialogs of the SDK: a one-button alert (showConfirm) and a two-button choice
 * (showChoice). Platform sets the regional implementation (jp.ConfirmDialogController) at
 * initialisation, and callers reach it through getInstance.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

public abstract class DialogManager {

    private static DialogManager instance = null;

    /**
     * Told when the alert's button is pressed or the alert is cancelled.
     */
    public interface DialogCallback {
        void onOk();
    }

    /**
     * Told which of the two buttons was pressed.
     */
    public interface ChoiceCallback {
        void onPositive();

        void onNegative();
    }

    public static DialogManager getInstance() throws SDKException {
        if (instance == null) {
            throw new SDKException("DialogManager is not initialized yet.");
        }
        return instance;
    }

    public static void setController(DialogManager controller) {
        instance = controller;
    }

    /**
     * Shows an alert with one button.
     *
     * @param callback told when the alert closes, or null
     */
    public abstract void showConfirm(String title, String message, String buttonText, DialogCallback callback);

    /**
     * Shows a dialog with a positive and a negative button.
     *
     * @param callback told which button closed the dialog, or null
     */
    public abstract void showChoice(String title, String message, String positiveButtonText,
            String negativeButtonText, ChoiceCallback callback);
}
