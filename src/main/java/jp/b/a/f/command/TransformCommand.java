/*
 * Applies its own stored matrix through the renderer, in clip mode as well as normal mode.
 */
package jp.b.a.f.command;

import jp.b.a.render.RenderContext;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;

/**
 * An rendering command for changing transform matrix.
 */
public class TransformCommand implements Command {
    private SwfMatrix matrix;

    public TransformCommand(SwfMatrix transMatrix) {
        this.matrix = transMatrix;
    }

    @Override
    public String toString() {
        return "TransformCommand [transMatrix=" + matrix + "]";
    }

    @Override
    public void execute(RenderContext context, SwfMatrix transMatrix, SwfColorTransform colorTransform, boolean clip) {
        // The matrix fixed at construction is used, not the transMatrix argument, so each replay
        // applies the same transform.
        context.renderer.applyTransform(context, matrix);
    }
}
