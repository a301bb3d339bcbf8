package com.ralnevan.android.jp;

import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.apptoappsso.Token;
import com.ralnevan.android.utils.sharedkeyvaluestore.SharedKeyValueStore;
import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

/**
 * Handles the remember-me token loaded from the shared key-value store<br>
 * This class is like a listener class which listens "on token loaded" event.
 * 
 */
final class RememberMeTokenCallback implements SharedKeyValueStore.FetchCallback {

    /**
     * Login controller reference.
     */
    final JPLoginController controller;

    /**
     * callback reference.
     */
    final JPLoginController.TokenCallback callback;

    /**
     * Constructor.
     * 
     * @param controller
     *            JPLoginController instance.
     * @param callback
     *            TokenCallback instance.
     */
    RememberMeTokenCallback(final JPLoginController controller,
            final JPLoginController.TokenCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    /**
     * 
     * @param v
     *            KVS's value instance.
     */
    @Override
    public final void onFetched(final Value v) {
        final String tag = "JPLoginController";
        Logger.verbose(tag, "loadRememberMeToken_:got remote value:" + v);
        if (v == null) {
            // CALLBACK
            if (this.callback != null) {
                Logger.verbose(tag, "loadRememberMeToken_:calling callback");
                this.callback.onTokenLoaded(null);
            }
        } else {
            final Token remote = Token.fromValue(v);
            if (remote != null) {
                Logger.verbose(tag, "loadRememberMeToken_:got remote token:" + remote.getTokenString());
            }
            // CALLBACK: a value that is no token is reported as null, as no value is
            if (this.callback != null) {
                Logger.verbose(tag, "loadRememberMeToken_:calling callback");
                this.callback.onTokenLoaded(remote);
            }
        }
    }
}
