/*
 * Parses the basic font tag, keeping only the id and glyph shapes. The first offset equals the
 * offset table's size at two bytes per glyph, so a value of 10 means 5 glyphs, and skipBytes moves
 * by those 10 bytes before the shapes are read.
 */
package jp.b.a.e.exec;

import jp.telravan.shape.FontTag;
import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.b.a.swf.SwfShapeData;

public class DefineFontTag implements TagHandler {
    @Override
    public void apply(BitReader bits, RenderState status) {
        bits.alignToByte();
        // DefineFont
        int id = bits.readUnsignedShort();
        final int tableSize = bits.readIntLE(2);
        int numGlyphs = tableSize / 2;
        bits.skipBytes(tableSize);
        SwfShapeData[] shapeTable = new SwfShapeData[numGlyphs];
        for (int i = 0; i < numGlyphs; i++) {
            shapeTable[i] = status.owner.readStyleRecord(bits, status);
        }
        status.addEntry(new FontTag(id, shapeTable));
    }
}
