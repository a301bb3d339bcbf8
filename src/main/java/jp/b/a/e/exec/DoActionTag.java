/*
 * Reads an action list after aligning the reader to a byte, and appends it as an array to the draw
 * list at the current layer's current frame id.
 */
package jp.b.a.e.exec;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.LayerTable;
import jp.telravan.parse.RenderState;
import jp.norvetra.action.Action;

public class DoActionTag implements TagHandler {
    @Override
    public void apply(BitReader reader, RenderState state) {
        reader.alignToByte();
        LayerTable layer = state.currentLayer();
        layer.drawLists.get(layer.currentId).add(state.owner.readActions(reader, state).toArray(new Action[0]));
    }
}
