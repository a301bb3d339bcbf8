/*
 * Draws one prepared path with the current matrix and color transform, or, in clip mode, adds it
 * to the pending clip group instead of painting it.
 */
package jp.b.a.f.command;

import jp.telravan.parse.PaintState;
import jp.b.a.render.RenderContext;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;

public class DrawPathCommand implements Command {
    private PaintState path;

    public DrawPathCommand(PaintState path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return "[DrawPath]";
    }

    @Override
    public void execute(RenderContext context, SwfMatrix transMatrix, SwfColorTransform colorTransform, boolean clip) {
        if (clip) {
            // Strokes are left out of the clip shape; only fills go to context.pending, which
            // BeginClipGroupCommand set when the group opened.
            if (path.style == PaintState.Style.STROKE) {
                return;
            }

            context.pending.addPath(path);
        } else {
            context.renderer.drawPath(context, transMatrix, colorTransform, path);
        }
    }
}
