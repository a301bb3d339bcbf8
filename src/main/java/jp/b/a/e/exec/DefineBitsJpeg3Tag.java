/*
 * Parses a JPEG tag with alpha: after the id, an offset field gives the JPEG byte count, and the
 * bytes after those, up to status.tagEnd, are the alpha data.
 */
package jp.b.a.e.exec;

import jp.telravan.shape.NullTag;
import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;

/**
 * 标签处理器。
 */
public class DefineBitsJpeg3Tag implements TagHandler {
	@Override
	public void apply(BitReader bits, RenderState status) {
		bits.alignToByte();
		final int id = bits.readUnsignedShort();
		int alphaDataOffset = bits.readUnsigned(4);
		int remaining = status.tagEnd - bits.getBytePos();
		// Checked before anything is read: with 300 bytes left, an offset of 500 throws, and so
		// does a negative one.
		if (alphaDataOffset < 0 || alphaDataOffset > remaining) {
			throw new RuntimeException("Invalid image data size: " + alphaDataOffset);
		}
		byte[] JPEGData = bits.readBytes(alphaDataOffset);
		byte[] alpha = bits.readBytes(status.tagEnd - bits.getBytePos());
		status.resources.applyAlphaMask(id, JPEGData, alpha);

		status.addEntry(new NullTag(id));
	}
}
