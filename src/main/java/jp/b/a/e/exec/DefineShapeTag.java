/*
 * Parses a shape tag: reads the id, bounds and an SwfShape, whose fill styles, line styles and
 * edge records are passed separately into a StyledShape built with the render state.
 */
package jp.b.a.e.exec;

import jp.telravan.shape.StyledShape;
import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.b.a.swf.Bounds;
import jp.b.a.swf.SwfShape;

/**
 * 标签处理器。
 */
public class DefineShapeTag implements TagHandler {
	@Override
	public void apply(BitReader bits, RenderState status) {
		int id = bits.readUnsignedShort();
		Bounds bounds = status.owner.readRect(bits, status);
		SwfShape color = status.owner.readShape(bits, status);
		status.addEntry(new StyledShape(status, id, bounds, color.fillStyles,
				color.lineStyles, color.records));
	}
}
