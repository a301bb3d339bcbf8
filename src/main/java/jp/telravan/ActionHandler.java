/*
 * Handles a command string for a movie clip, together with the HTTP method type nested in
 * ActionLoadVariables.
 */
package jp.telravan;

import jp.norvetra.action.ActionLoadVariables;
import jp.b.a.render.MovieClip;

public interface ActionHandler {
    
    void handle(MovieClip movieClip, String command, ActionLoadVariables.HttpMethod method);

}
