/*
 * Ends the object at a depth: every span recorded for it gets its real start and end frames, and
 * the depth leaves the live table.
 */
package jp.b.a.e.exec;

import android.util.SparseArray;

import jp.telravan.DepthRef;
import jp.telravan.FrameSpan;
import jp.telravan.parse.BitReader;
import jp.telravan.parse.LayerTable;
import jp.telravan.parse.RenderState;

public class RemoveObjectTag implements TagHandler {
    @Override
    public void apply(BitReader reader, RenderState state) {
        reader.alignToByte();
        final int depth = reader.readUnsignedShort();
        final LayerTable layer = state.currentLayer();
        final SparseArray<DepthRef> states = layer.states;

        final DepthRef before = states.get(depth);
        if (before != null) {
            // Example: placed at frame 2 and removed while the current id is 5, frames 2 to 4 get
            // spans [2, 5). An empty depth does nothing.
            for (int frame = before.depth; frame < layer.currentId; frame++) {
                final FrameSpan span = layer.layers.get(frame).get(depth);
                span.startFrame = before.depth;
                span.endFrame = layer.currentId;
            }
            states.remove(depth);
        }
    }
}
