/*
 * Parses a morph shape tag: reads id, start and end bounds, morph fill and line styles, then start
 * and end edge records in sequence, and registers them as one ShapeTag.
 */
package jp.b.a.e.exec;

import jp.telravan.shape.ShapeTag;
import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.b.a.swf.Bounds;
import jp.b.a.swf.SwfColorRange;
import jp.b.a.swf.SwfFillOption;
import jp.b.a.swf.SwfShapeData;

/**
 * 标签处理器。
 */
public class DefineMorphShapeTag implements TagHandler {
	@Override
	public void apply(BitReader bits, RenderState status) {
		bits.alignToByte();
		int id = bits.readUnsignedShort();
		Bounds startBounds = status.owner.readRect(bits, status);
		Bounds endBounds = status.owner.readRect(bits, status);

		// These four bytes are the offset to the end edges, not needed because both edge sets are
		// read in order.
		bits.skipBytes(4);

		SwfFillOption[] fillStyles = status.owner.readMorphFillStyles(bits,
				status);
		SwfColorRange[] colorRanges = status.owner.readMorphLineStyles(bits,
				status);
		SwfShapeData startEdges = status.owner.readStyleRecord(bits, status);
		SwfShapeData endEdges = status.owner.readStyleRecord(bits, status);

		status.addEntry(new ShapeTag(id, startBounds, endBounds, fillStyles,
				colorRanges, startEdges, endEdges));
	}
}
