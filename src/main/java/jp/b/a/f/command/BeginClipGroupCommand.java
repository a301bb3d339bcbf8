/*
 * Collects the fill paths drawn while in clip mode and, when the outermost clip group closes,
 * merges them into one filled path that becomes the renderer's clip. In clip mode, execute
 * registers the outermost group on the context through a nesting counter. DrawPathCommand then
 * feeds paths in through addPath, and EndClipGroupCommand calls render once the counter returns to
 * zero.
 */
package jp.b.a.f.command;

import java.util.ArrayList;
import java.util.List;

import jp.telravan.parse.PaintState;
import jp.b.a.render.RenderContext;
import jp.b.a.render.ShapeCallback;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;

public class BeginClipGroupCommand implements Command, ShapeCallback {
    private PaintState fillPath;
    private List<PaintState> commands;

    @Override
    public String toString() {
        return "[BeginClipGroup]";
    }

    @Override
    public void execute(RenderContext context, SwfMatrix transMatrix, SwfColorTransform colorTransform, boolean clip) {
        if (clip) {
            // The counter is post-incremented, so only the first of nested groups becomes pending;
            // inner groups only raise the count.
            if (context.pendingCount++ == 0) {

                context.pending = this;
            }
        }
    }

    @Override
    public void addPath(PaintState path) {
        // Once render has cached the merged path, later paths are ignored.
        if (fillPath != null) {
            return;
        }

        if (commands == null) {
            commands = new ArrayList<PaintState>();
        }

        commands.add(path);
    }

    @Override
    public void render(RenderContext context) {
        if (fillPath == null) {
            // The collected paths are merged once and cached, and the list is released, so a
            // replay reuses the same clip.
            fillPath = new PaintState(context.canvas.mergePaths(commands), PaintState.Style.FILL);

            commands = null;
        }

        context.renderer.clipPath(context, fillPath);
    }
}
