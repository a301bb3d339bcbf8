/*
 * Reads a label string after byte alignment and binds it to the current layer's current frame id
 * through bindCurrentId.
 */
package jp.b.a.e.exec;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.LayerTable;
import jp.telravan.parse.RenderState;

public class FrameLabelTag implements TagHandler {
    @Override
    public void apply(BitReader reader, RenderState state) {
        reader.alignToByte();

        LayerTable layer = state.currentLayer();
        layer.bindCurrentId(state.owner.readString(reader, state));
    }
}
