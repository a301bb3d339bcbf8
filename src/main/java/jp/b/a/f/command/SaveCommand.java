/*
 * Stateless command that calls the renderer's save on the context, ignoring matrix, color
 * transform and clip flag, so it also runs in clip mode.
 */
package jp.b.a.f.command;

import jp.b.a.render.RenderContext;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;

public class SaveCommand implements Command {
    @Override
    public String toString() {
        return "[save]";
    }

    @Override
    public void execute(RenderContext context, SwfMatrix transMatrix, SwfColorTransform colorTransform, boolean clip) {
        context.renderer.save(context);
    }
}
