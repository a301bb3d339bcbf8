/*
 * Immutable shape holding fill and line style arrays, the fillBits and lineBits byte values, and
 * the shape records. The arrays are stored as given, not copied.
 */
package jp.b.a.swf;

import jp.telravan.player.swf.record.ShapeRecord;

public class SwfShape {
    public final SwfFillStyle[] fillStyles;
    public final SwfLineStyle[] lineStyles;
    public final byte fillBits;
    public final byte lineBits;
    public final ShapeRecord[] records;

    public SwfShape(SwfFillStyle[] fillStyles, SwfLineStyle[] lineStyles, byte fillBits, byte lineBits, ShapeRecord[] records) {
        super();
        this.fillStyles = fillStyles;
        this.lineStyles = lineStyles;
        this.fillBits = fillBits;
        this.lineBits = lineBits;
        this.records = records;
    }
}
