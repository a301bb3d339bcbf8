/*
 * Snapshots every live placement of the current layer into the current frame, then moves the layer
 * on with pushLayer.
 */
package jp.b.a.e.exec;

import android.util.SparseArray;

import jp.telravan.DepthRef;
import jp.telravan.FrameSpan;
import jp.telravan.parse.BitReader;
import jp.telravan.parse.LayerTable;
import jp.telravan.parse.RenderState;

public class ShowFrameTag implements TagHandler {
    @Override
    public void apply(BitReader reader, RenderState state) {
        LayerTable layerTable = state.currentLayer();
        final SparseArray<DepthRef> entries = layerTable.states;
        for (int i = 0; i < entries.size(); i++) {
            final int depth = entries.keyAt(i);
            final DepthRef entry = entries.get(depth);
            // Each span starts at the frame stored in the DepthRef and ends at -1. RemoveObjectTag
            // or a replacing PlaceObject2Tag later overwrites both ends.
            layerTable.layers.get(layerTable.currentId).put(depth,
                    new FrameSpan(entry.depth, -1, entry.placeObject));
        }
        state.currentLayer().pushLayer();
    }
}
