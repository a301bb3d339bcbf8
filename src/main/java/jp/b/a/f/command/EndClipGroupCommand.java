/*
 * Closes a clip group in clip mode: it lowers the nesting counter and, when the outermost group
 * closes, applies the pending merged clip and clears it.
 */
package jp.b.a.f.command;

import jp.b.a.render.RenderContext;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;

public class EndClipGroupCommand implements Command {
    @Override
    public String toString() {
        return "[EndClipGroup]";
    }

    @Override
    public void execute(RenderContext context, SwfMatrix transMatrix, SwfColorTransform colorTransform, boolean clip) {
        if (clip) {
            // The pre-decrement pairs with BeginClipGroupCommand's post-increment, so only the
            // last close renders.
            if (--context.pendingCount == 0) {
                context.pending.render(context);
                context.pending = null;
            }
        }
    }
}
