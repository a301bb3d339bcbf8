/*
 * Contract for a login session: login reports a session id or an SdkError to a SessionListener,
 * logout reports through an SDK callback, and implementations notify the registered completion
 * listeners.
 */
package jp.obdelor.webqroom.auth;

import jp.obdelor.webqroom.sdk.Callback;
import jp.obdelor.webqroom.sdk.SdkError;

public interface Session {

    void login(SessionListener listener);

    void logout(Callback callback);

    void perform(jp.obdelor.webqroom.Callback task);

    void addCompletionListener(CompletionListener listener);

    void cancel();

    public interface CompletionListener {

        void onComplete();

    }

    public interface SessionListener {

        void onSuccess(String id);

        void onError(SdkError error);

    }

}
