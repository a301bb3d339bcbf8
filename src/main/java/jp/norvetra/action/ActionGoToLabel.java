/*
 * Stops the frame's clip and moves it to the frame registered under the stored label name, logging
 * an error when none matches.
 */
package jp.norvetra.action;

import jp.telravan.Logger;
import jp.telravan.player.script.ActionFrame;
import jp.b.a.render.RenderContext;
import jp.telravan.value.ValueStack;

public class ActionGoToLabel extends BaseAction {
    private static final Logger LOG = new Logger();

    public final String labelName;

    public ActionGoToLabel(final String labelName) {
        this.labelName = labelName;
    }

    @Override
    public void execute(final RenderContext context, final ActionFrame tag, final ValueStack stack) {
        // Playback stops before the lookup, so the clip stays stopped even when the label is
        // missing.
        tag.target.playing = false;
        final Integer frameIndex = tag.target.labels.lookupId(labelName, false);

        // A frame index of zero or below is handled like a missing label.
        if (frameIndex != null && frameIndex > 0) {
            context.engine.gotoFrame(context, tag.target, frameIndex, false);
        } else {
            LOG.logError("[GoToLabel] unable to go :" + labelName + ", " + tag.target);
        }
    }

}
