/*
 * Base for sessions: keeps the activity for subclasses, runs perform tasks at once on the calling
 * thread, treats cancel as a no-op, and holds completion listeners that subclasses fire through
 * notifyCompletion.
 */
package jp.obdelor.webqroom.auth;

import java.util.ArrayList;
import java.util.List;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.Callback;

public abstract class BaseSession implements Session {

    protected final BaseGameActivity activity;

    private List<CompletionListener> completionListeners = new ArrayList<Session.CompletionListener>();

    public BaseSession(BaseGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void perform(Callback task) {
        task.run();
    }

    @Override
    public void addCompletionListener(CompletionListener listener) {
        completionListeners.add(listener);
    }

    @Override
    public void cancel() {
        // nop
    }

    /**
     * Calls each listener in the order it was added.
     */
    protected void notifyCompletion() {
        for (CompletionListener listener : completionListeners) {
            listener.onComplete();
        }
    }

}
