/*
 * A web page shown in the SDK's web dialog with one listener, as the logout dialog uses it: loadUrl
 * names the page, show opens the dialog with it, close dismisses it. It runs on the
 * WebDialogController that Platform sets, and passes that controller's ngcore commands on as
 * events.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

import java.util.HashMap;
import java.util.Map;

public final class DialogController {

    /**
     * Told about the events of the dialog.
     */
    public interface Listener {
        void onMessage(String message);

        /** An ngcore command from the page, e.g. "logout_complete" or "dismiss_window". */
        void onEvent(String name, HashMap<String, String> properties);

        void onShow();

        void onDismiss();
    }

    private static DialogController instance = null;

    private final Map<Listener, WebDialogController.WebDialogListener> listeners =
            new HashMap<Listener, WebDialogController.WebDialogListener>();
    private String url;
    private LoginOptions options;

    private DialogController() {
    }

    public static synchronized DialogController getInstance() throws SDKException {
        WebDialogController.getInstance();
        if (instance == null) {
            instance = new DialogController();
        }
        return instance;
    }

    public synchronized void setListener(final Listener listener) {
        WebDialogController.WebDialogListener adapter = new WebDialogController.WebDialogListener() {
            @Override
            public void onPageFinished(String url) {
            }

            @Override
            public void onNgCommand(String command, HashMap<String, String> params) {
                listener.onEvent(command, params);
            }

            @Override
            public void onDismiss() {
                listener.onDismiss();
            }

            @Override
            public void onError() {
            }
        };
        removeListener(listener);
        listeners.put(listener, adapter);
        try {
            WebDialogController.getInstance().addListener(adapter);
        } catch (SDKException e) {
            listeners.remove(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        WebDialogController.WebDialogListener adapter = listeners.remove(listener);
        if (adapter != null) {
            try {
                WebDialogController.getInstance().removeListener(adapter);
            } catch (SDKException e) {
                // nothing is registered without a controller
            }
        }
    }

    /**
     * Names the page that {@link #show()} opens.
     */
    public void loadUrl(String url, LoginOptions options) throws SDKException {
        WebDialogController.getInstance();
        this.url = url;
        this.options = options == null ? new LoginOptions() : options;
    }

    /**
     * Opens the dialog with the page given to loadUrl.
     */
    public void show() throws SDKException {
        if (url == null) {
            throw new SDKException("No URL to show.");
        }
        options.show = true;
        WebDialogController.getInstance().loadUrl(url, options);
        Listener[] current;
        synchronized (this) {
            current = listeners.keySet().toArray(new Listener[0]);
        }
        for (Listener listener : current) {
            listener.onShow();
        }
    }

    public void close() {
        try {
            WebDialogController.getInstance().dismissDialog();
        } catch (SDKException e) {
            // no dialog can be open without a controller
        }
    }
}
