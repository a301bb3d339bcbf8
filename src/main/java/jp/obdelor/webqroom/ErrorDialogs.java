/*
 * Builds and immediately shows one of two fixed alert dialogs whose texts come from string
 * resources: a single-button info dialog and a yes/no confirm dialog. Neither can be cancelled
 * with back, so the user must press a button, and the caller's listeners decide what happens next.
 */
package jp.obdelor.webqroom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Contains dialog templates.
 */
public class ErrorDialogs {

    public static void showInfoDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Dialogs_4)
                .setMessage(R.string.Dialogs_5)
                .setCancelable(false).setPositiveButton(R.string.Dialogs_6, onClickListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showConfirmDialog(Context context, DialogInterface.OnClickListener onClickYesListener, DialogInterface.OnClickListener onClickNoListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Yes maps to the positive button and No to the negative one; a null listener leaves that
        // button only dismissing the dialog.
        builder.setMessage(R.string.Dialogs_1).setCancelable(false)
                .setPositiveButton(R.string.Dialogs_2, onClickYesListener)
                .setNegativeButton(R.string.Dialogs_3, onClickNoListener);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
