/*
 * Parses a static text tag: reads id, bounds, matrix and the bit widths of glyph indexes and
 * advances, stores those widths on the shared state, then reads text records until a zero byte and
 * registers them in a StrokeShape.
 */
package jp.b.a.e.exec;

import java.util.ArrayList;
import java.util.List;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.telravan.shape.StrokeShape;
import jp.b.a.swf.Bounds;
import jp.b.a.swf.SwfMatrix;
import jp.b.a.swf.SwfTextRecord;

public class DefineTextTag implements TagHandler {
    @Override
    public void apply(BitReader reader, RenderState state) {
        reader.alignToByte();

        int characterId = reader.readUnsignedShort();
        // reading bounds
        final Bounds entry = state.owner.readRect(reader, state);
        // reading matrix
        final SwfMatrix matrix = state.owner.readMatrix(reader, state);
        // read next byte
        final short glyphBits = reader.nextUnsignedByte();
        final short advanceBits = reader.nextUnsignedByte();
        // Set before the record loop, since every text record is read with this same state.
        state.glyphBits = glyphBits;
        state.advanceBits = advanceBits;
        final List<SwfTextRecord> items = new ArrayList<SwfTextRecord>();
        while (reader.readIntLE(1) != 0)
            items.add(state.owner.readTextRecord(reader, state));
        reader.skipBytes(1);
        state.addEntry(new StrokeShape(state, characterId, entry, matrix, items.toArray(new SwfTextRecord[items.size()])));
    }
}
