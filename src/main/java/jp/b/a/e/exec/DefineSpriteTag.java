/*
 * Parses a sprite tag: reads the id, discards the frame count, and lets status.owner.parseTags
 * read the nested tags into the LayerTable held by the new ImageShape.
 */
package jp.b.a.e.exec;

import jp.telravan.shape.ImageShape;
import jp.telravan.parse.BitReader;
import jp.telravan.parse.LayerTable;
import jp.telravan.parse.RenderState;

/**
 * 标签处理器。
 */
public class DefineSpriteTag implements TagHandler {

	@Override
	public void apply(BitReader bits, RenderState status) {
		bits.alignToByte();
		final int id = bits.readUnsignedShort();
		bits.readUnsignedShort();
		LayerTable layerTable = status.owner.parseTags(bits, status);
		status.addEntry(new ImageShape(id, layerTable));
	}
}
