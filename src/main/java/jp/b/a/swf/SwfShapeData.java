/*
 * Immutable holder of the fillIndexBits and lineIndexBits byte values and an array of shape
 * records, all stored as given.
 */
package jp.b.a.swf;

import jp.telravan.player.swf.record.ShapeRecord;

public class SwfShapeData {

    public final byte fillIndexBits;

    public final byte lineIndexBits;

    public final ShapeRecord[] records;

    public SwfShapeData(byte fillIndexBits, byte lineIndexBits, ShapeRecord[] records) {
        this.fillIndexBits = fillIndexBits;
        this.lineIndexBits = lineIndexBits;
        this.records = records;
    }
}
