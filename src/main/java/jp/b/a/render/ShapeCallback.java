/*
 * Receives finished PaintState paths through addPath and draws them with render.
 */
package jp.b.a.render;

import jp.telravan.parse.PaintState;

public interface ShapeCallback {
    void addPath(PaintState state);

    void render(RenderContext ctx);
}
