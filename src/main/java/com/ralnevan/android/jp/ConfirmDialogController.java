/*
 * Shows one-button confirm dialogs and two-button choice dialogs for the DialogManager contract.
 * The public methods read the stored activity and post the building of the dialog to its UI
 * thread. The protected builders wire each way of leaving the dialog to one callback method.
 * ConfirmAlertDialog wraps every button listener so a button acts only on its first tap, and it
 * cancels instead of showing over a finishing activity.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.DialogManager;
import com.ralnevan.android.Platform;
import com.ralnevan.android.utils.Logger;

public final class ConfirmDialogController extends DialogManager {
    @Override
    public final void showConfirm(final String title,
            final String message,
            final String buttonText,
            final DialogCallback callback) {
        // The activity is read on the calling thread and used both to reach the UI thread and as
        // the dialog's context; a null activity here fails with a NullPointerException.
        final Activity activity = ActivityStorage.getInstance().getActivity();

        activity.runOnUiThread(new Runnable() {
            public final void run() {
                ConfirmDialogController.this.showConfirmDialog(activity, title, message, buttonText,
                        callback);
            }
        });
    }

    protected final void showConfirmDialog(final Activity activity,
            final String title,
            final String message,
            final String buttonText,
            final DialogCallback callback) {
        final String CLASS_NAME = "JPConfirmDialogController";

        Logger.debug(CLASS_NAME, title + " : " + message);
        // A new dialog is built on each call; nothing is kept between calls.
        final ConfirmAlertDialog dialog = new ConfirmAlertDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Outside touches do nothing, but the dialog stays cancelable by the back key, which
        // reaches the cancel listener below.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface d, int which) {
                // A null callback is allowed everywhere in this class; the click is then only
                // logged.
                if (callback != null) {
                    callback.onOk();
                } else {
                    Logger.debug(CLASS_NAME, "Listener is not set.");
                }
            }
        });

        // Cancelling also reports onOk, so the caller sees a single outcome however the dialog
        // closes.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onOk();
                } else {
                    Logger.debug(CLASS_NAME, "Listener is not set.");
                }
            }
        });

        // show may cancel instead if the activity has started finishing by now.
        dialog.show();
    }

    @Override
    public final void showChoice(final String title,
            final String message,
            final String positiveButtonText,
            final String negativeButtonText,
            final ChoiceCallback callback) {
        // Threading is the same as in showConfirm: the activity is read here and the dialog is
        // built on its UI thread.
        final Activity activity = ActivityStorage.getInstance().getActivity();

        activity.runOnUiThread(new Runnable() {
            public final void run() {
                ConfirmDialogController.this.showChoiceDialog(activity, title, message,
                        positiveButtonText, negativeButtonText, callback);
            }
        });
    }

    protected final void showChoiceDialog(final Activity activity,
            final String title,
            final String message,
            final String positiveButtonText,
            final String negativeButtonText,
            final ChoiceCallback callback) {
        final String CLASS_NAME = "JPConfirmDialogController";

        Logger.debug(CLASS_NAME, title + " : " + message);
        final ConfirmAlertDialog dialog = new ConfirmAlertDialog(activity);
        dialog.setTitle(title);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(message);

        // Both buttons go through ConfirmAlertDialog.setButton, so each gets its own tapped flag.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText,
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface d, int which) {
                        if (callback != null) {
                            callback.onPositive();
                        } else {
                            Logger.debug(CLASS_NAME, "Listener is not set.");
                        }
                    }
                });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText,
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface d, int which) {
                        if (callback != null) {
                            callback.onNegative();
                        } else {
                            Logger.debug(CLASS_NAME, "Listener is not set.");
                        }
                    }
                });

        // A back-key cancel counts as a negative answer.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onNegative();
                } else {
                    Logger.debug(CLASS_NAME, "Listener is not set.");
                }
            }
        });

        // Releasing the search key chooses the negative answer and dismisses the dialog.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the release of the search key is handled; the press and all other keys
                // return false and get default handling.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    if (callback != null) {
                        callback.onNegative();
                    } else {
                        Logger.debug(CLASS_NAME, "Listener is not set.");
                    }
                    // dismiss is used rather than cancel, so the cancel listener does not fire and
                    // onNegative is called only once.
                    dialog.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });

        dialog.show();
    }

    /**
     * Alert dialog that ignores repeated button taps.
     */
    public final class ConfirmAlertDialog extends AlertDialog {
        /**
         * @param context
         */
        public ConfirmAlertDialog(final Context context) {
            super(context);
        }
        
        @Override
        public final boolean dispatchKeyEvent(final KeyEvent event) {
            // Key events consumed by the platform are not dispatched to the dialog.
            if (Platform.suppressLongPressMenu(event)) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        public final void setButton(final int whichButton,
                final CharSequence text,
                final DialogInterface.OnClickListener listener) {
            super.setButton(whichButton, text, new DialogInterface.OnClickListener() {
                // The flag belongs to this wrapper, so it is kept per button: positive and
                // negative each pass one tap.
                boolean tapped = false;

                public final void onClick(final DialogInterface dialogInterface, final int which) {
                    final String CLASS_NAME = "JPConfirmDialogController";

                    // cancel any event after already tapped
                    if (this.tapped) {
                        // Every later tap on the same button is logged and dropped before it
                        // reaches the listener.
                        Logger.warn(CLASS_NAME, "Detected double-tapping:" + whichButton + ":" + String.valueOf(text));
                        return;
                    } else {
                        // The flag is set first, so a second tap arriving during the listener call
                        // is already refused.
                        this.tapped = true;
                        // Disabling the button is posted to the stored activity's UI thread. If no
                        // activity is stored, the button stays enabled, but the flag still blocks
                        // repeat taps.
                        final Activity activity = ActivityStorage.getInstance().getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public final void run() {
                                    final Button button = ConfirmAlertDialog.this.getButton(whichButton);
                                    if (button != null) {
                                        button.setEnabled(false);
                                    }
                                }
                            });
                        }
                        // A null listener is allowed; the tap still sets the flag and disables the
                        // button.
                        if (listener != null) {
                            listener.onClick(dialogInterface, which);
                        }
                    }
                }
            });
        }

        /**
         * Shows the dialog only while its activity is still running; otherwise the dialog is cancelled.<br>
         * The base context of the dialog must be an Activity.
         */
        @Override
        public void show() {
            // Applies the same rule as BaseDialog.show: a base context that is not an Activity
            // throws, and a finishing activity gets a cancel instead of a shown dialog.
            Context context = ((ContextWrapper) this.getContext()).getBaseContext();
            if (context instanceof Activity) {
                final Activity activity = (Activity) context;
                if (activity != null && !activity.isFinishing()) {
                    super.show();
                } else {
                    this.cancel();
                }
            } else {
                throw new IllegalStateException("Context type is not Activity");
            }
        }
    }
}
