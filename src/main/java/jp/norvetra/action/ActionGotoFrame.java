/*
 * Stops the frame's clip and moves it to a fixed frame index given at construction.
 */
package jp.norvetra.action;

import jp.telravan.player.script.ActionFrame;
import jp.b.a.render.RenderContext;
import jp.telravan.value.ValueStack;

public class ActionGotoFrame extends BaseAction {

    public final int frameIndex;

    public ActionGotoFrame(final int value) {
        this.frameIndex = value;
    }

    @Override
    public void execute(final RenderContext context, final ActionFrame frame, final ValueStack stack) {
        // A root clip is left alone: it neither stops nor changes frame.
        if (frame.target.isRoot) {
            return;
        }
        frame.target.playing = false;
        context.engine.gotoFrame(context, frame.target, frameIndex, false);
    }

}
