/*
 * Handles the simple placement tag: reads the character id, depth and matrix, and reads a color
 * transform without alpha only if bytes remain before the tag end. It then records the placement
 * at its depth, starting at the current frame. Ratio, name and clip depth are fixed at -1, null
 * and 0.
 */
package jp.b.a.e.exec;

import android.util.SparseArray;

import jp.telravan.DepthRef;
import jp.telravan.Logger;
import jp.telravan.parse.BitReader;
import jp.telravan.parse.LayerTable;
import jp.telravan.parse.RenderState;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;
import jp.b.a.swf.SwfPlaceObject;

public class PlaceObjectTag implements TagHandler {
    private static final Logger LOG = new Logger();

    @Override
    public void apply(BitReader reader, RenderState state) {
        reader.alignToByte();
        // CharacterId
        int characterId = reader.readUnsignedShort();
        // Depth
        int depth = reader.readUnsignedShort();
        // Matrix
        SwfMatrix matrix = state.owner.readMatrix(reader, state);
        // ColorTransform
        SwfColorTransform cxform =
                reader.getBytePos() == state.tagEnd ? null : state.owner.readColorTransformNoAlpha(reader, state);


        SwfPlaceObject entry =
                new SwfPlaceObject(characterId, depth, matrix, cxform, -1, null, 0);

        final LayerTable table = state.currentLayer();
        final SparseArray<DepthRef> frameMaps = table.states;

        // An occupied depth is logged and left as it is; the new placement is dropped.
        if (frameMaps.indexOfKey(depth) >= 0) {
            LOG.logError("[initFrameMaps] placeObject conflict detected. broken swf on depth " + depth + ", " + characterId);
        } else {
            frameMaps.put(depth, new DepthRef(table.currentId, entry));
        }
    }
}
