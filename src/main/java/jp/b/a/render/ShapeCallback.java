package jp.b.a.render;

import jp.telravan.parse.PaintState;

public interface ShapeCallback {
    void accept(PaintState state);

    void accept(RenderContext ctx);
}
