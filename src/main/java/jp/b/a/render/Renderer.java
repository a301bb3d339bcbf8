/*
 * Drawing backend used for each frame: calls go between beginFrame and either endFrame or discard.
 * In AndroidRenderer the save pair and the transform pair are separate stacks, each balanced on
 * its own. clipPath and drawPath take PaintState objects made by the builder that
 * createShapeBuilder returns.
 */
package jp.b.a.render;

import jp.telravan.parse.ShapeBuilder;
import jp.telravan.parse.PaintState;
import jp.telravan.shape.TextFieldTag;
import jp.b.a.swf.SwfColor;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;

public interface Renderer {
    ShapeBuilder createShapeBuilder();

    void beginFrame(RenderContext context);

    void endFrame();

    void discard();

    void clipRect(int x1, int y1, int x2, int y2);

    void drawRectFill(int x1, int y1, int x2, int y2, SwfColor color);

    void save(RenderContext context);

    void restore(RenderContext context);

    void saveTransform(RenderContext context);

    void restoreTransform(RenderContext context);

    /**
     * In AndroidRenderer the matrix is multiplied onto the current transform instead of replacing
     * it.
     */
    void applyTransform(RenderContext context, SwfMatrix matrix);

    void clipPath(RenderContext context, PaintState paintState);

    void drawPath(RenderContext context, SwfMatrix matrix, SwfColorTransform cxform, PaintState paintState);

    void drawText(RenderContext context, SwfMatrix matrix, SwfColorTransform cxform, TextFieldTag shape, String text);
}
