/*
 * Parses a lossless bitmap tag: reads id, format, width, height and, for format 3, a colour-table
 * size, then passes every remaining byte and the bit depth to decodeRaw with the final flag true.
 */
package jp.b.a.e.exec;

import jp.telravan.shape.NullTag;
import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;

/**
 * 标签处理器。
 */
public class DefineBitsLossless2Tag implements TagHandler {
	@Override
	public void apply(BitReader bits, RenderState status) {
		bits.alignToByte();
		final int id = bits.readUnsignedShort();
		final short type = bits.nextUnsignedByte();
		final int width = bits.readUnsignedShort();
		final int height = bits.readUnsignedShort();
		// The stored byte is one less than the table size, so 255 gives 256; other formats have no
		// table and use 0.
		final int tableSize = type == 3 ? bits.nextUnsignedByte() + 1 : 0;
		final byte[] bm = bits.readBytes(status.tagEnd - bits.getBytePos());

		final int bitCount;
		switch (type) {
		case 3:
			bitCount = 8;
			break;
		case 4:
			bitCount = 16;
			break;
		case 5:
			bitCount = 32;
			break;
		default:
			bitCount = 0;
		}

		status.resources
				.decodeRaw(id, bm, bitCount, tableSize, width, height, true);
		status.addEntry(new NullTag(id));
	}
}
