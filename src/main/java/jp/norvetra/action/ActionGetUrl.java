/*
 * Carries a fixed URL. execute hands it, with the frame's clip and the GET method, to the optional
 * frame handler from the render options, then clears the context's dirty flag.
 */
package jp.norvetra.action;

import jp.telravan.player.script.ActionFrame;
import jp.b.a.render.RenderContext;
import jp.telravan.value.ValueStack;

public class ActionGetUrl extends BaseAction {

    public final String url;
    public final String target;

    public ActionGetUrl(final String url, final String target) {
        this.url = url;
        this.target = target;
    }

    @Override
    public void execute(final RenderContext context, final ActionFrame frame, final ValueStack stack) {
        if (context.options.frame != null) {
            context.options.frame.handle(frame.target, url, ActionLoadVariables.HttpMethod.GET);
        }
        // The flag is cleared even when no handler is configured.
        context.dirty = false;
    }
}
