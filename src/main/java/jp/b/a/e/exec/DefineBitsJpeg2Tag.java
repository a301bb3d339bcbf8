/*
 * Parses one JPEG image tag: reads the character id, hands every byte left before status.tagEnd to
 * decodeJpeg, and registers a NullTag under that id.
 */
package jp.b.a.e.exec;

import jp.telravan.shape.NullTag;
import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;

/**
 * 标签处理器。
 */
public class DefineBitsJpeg2Tag implements TagHandler {
	@Override
	public void apply(BitReader bits, RenderState status) {
		bits.alignToByte();
		final int id = bits.readUnsignedShort();
		byte[] JPEGData = bits.readBytes(status.tagEnd - bits.getBytePos());
		status.resources.decodeJpeg(id, JPEGData);

		status.addEntry(new NullTag(id));
	}
}
