/*
 * Reads an RGB background color only while none is set; once one is set, later tags change nothing
 * and read nothing.
 */
package jp.b.a.e.exec;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;

public class SetBackgroundColorTag implements TagHandler {
    @Override
    public void apply(BitReader reader, RenderState state) {
        if (state.background == null) {
            state.background = state.owner.readColorRgb(reader, state);
        }
    }
}
