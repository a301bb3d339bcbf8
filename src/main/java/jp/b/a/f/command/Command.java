/*
 * Contract for rendering commands, each executed against a render context, the current matrix, a
 * color transform and a clip-mode flag.
 */
package jp.b.a.f.command;

import jp.b.a.render.RenderContext;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;

/**
 * Single rendering command.
 */
public interface Command {
    void execute(RenderContext context, SwfMatrix transMatrix, SwfColorTransform colorTransform, boolean clip);
}
