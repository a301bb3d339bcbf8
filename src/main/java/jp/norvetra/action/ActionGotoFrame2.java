/*
 * Goes to a frame chosen at run time. It pops a path, resolves it into a clip and a frame label,
 * looks the label up on that clip and jumps there. The clip's playing flag is set from the stored
 * play option. A nonzero scene bias is rejected with an exception before anything is popped. A
 * missing or root clip is skipped silently, and an unknown label is logged.
 */
package jp.norvetra.action;

import jp.telravan.Logger;
import jp.telravan.player.script.ActionFrame;
import jp.b.a.render.MovieClip;
import jp.b.a.render.MovieClipAndName;
import jp.b.a.render.RenderContext;
import jp.telravan.value.ValueStack;

public class ActionGotoFrame2 extends BaseAction {
    private static final Logger LOG = new Logger();

    public final boolean ignoreScene;
    public final boolean play;
    public final int sceneBias;

    // CHECKSTYLE:OFF
    public ActionGotoFrame2(final boolean ignoreScene, final boolean play, final int sceneBias) {
        this.ignoreScene = ignoreScene;
        this.play = play;
        this.sceneBias = sceneBias;
    }
    // CHECKSTYLE:ON

    @Override
    public void execute(final RenderContext context, final ActionFrame tag, final ValueStack stack) {
        // Because this check runs before the pop, the exception leaves the stack untouched.
        if (sceneBias != 0) {
            throw new RuntimeException("[GotoFrame2] unsupport sceneBias");
        }

        final String name = stack.popText(context);
        final MovieClipAndName var = context.engine.actionRunner.resolveVariable(context, tag.target, name);
        final MovieClip mc = var.getMovieClip();
        final String frameLabel = var.getVariableName();
        // The clip and label are copied out before the pair is handed to the path cache.
        context.pathCache.give(var);
        if (mc == null || mc.isRoot) {
            // これは正常
        } else {
            // The lookup passes true as its second argument, unlike the false passed by the
            // label-only goto action.
            final Integer frameIndex = mc.labels.lookupId(frameLabel, true);
            if (frameIndex == null) {
                LOG.logError("[GotoFrame2] unable to gotoframe :" + name + ", " + mc + ", " + tag.target + ", " + frameIndex + ", " + frameLabel + ", "
                        + tag.index);
            } else {
                // The playing flag changes only when a frame was found.
                mc.playing = play;
                context.engine.gotoFrame(context, mc, frameIndex, false);
            }
        }
    }

}
