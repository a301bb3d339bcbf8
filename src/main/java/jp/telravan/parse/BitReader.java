/*
 * Reads SWF binary data through a cursor made of a byte offset and a bit offset. The bit offset
 * may grow past 7, so the absolute bit position is bytePos*8 + bitPos. Bit fields are read most
 * significant bit first, while multi-byte numbers are little-endian. Most byte-level reads first
 * call alignToByte, but nextByte and readUnsignedShort ignore pending bits. Each read method is
 * its peek counterpart followed by an advance.
 */
package jp.telravan.parse;

/**
 * bit情報をうまーく扱うためのクラス
 */
public class BitReader {
	/** 読み込んだSWFのデータ */
	public byte[] data;
	
	/** 読み出し位置(バイト単位) */
	public int bytePos;
	/** 読み出し位置(ビット単位) */
	public int bitPos;

	public BitReader(byte[] data) {
		// SWFの情報を設定
		this.data = data;
	}

	public int readUnsigned(int bytes) {
		return readLittleEndian(bytes, false);
	}

	public int readSigned(int bytes) {
		return readLittleEndian(bytes, true);
	}

	/**
	 * Builds the value lowest byte first, then skips past it. Signed reads shorter than 4 bytes
	 * are sign-extended: bytes=2 over FE FF gives 0xFFFE, bit 0x8000 is set, and the OR with
	 * 0xFFFF0000 yields -2.
	 */
	private int readLittleEndian(int bytes, boolean sign) {
		int result = 0;
		alignToByte();
		for(int i = 0; i < bytes; i++) {
			result |= ((data[bytePos + i] & 0xFF) << (i * 8));
		}
		skipBytes(bytes);
		if (sign && bytes < 4 && (result & (0x80 << ((bytes - 1) * 8))) != 0) {
			result |= (0xFFFFFFFF << (bytes * 8));
		}
		return result;
	}
	
	
	//>>>>>>>>>>>> bit
	
	/**
	 * 1ビット読み込んで、ポインタを進める
	 */
	public boolean readBit() {
		// bitPos/8 picks the byte and 7 minus the low three bits picks the bit, so bitPos 0 reads
		// the top bit of the current byte.
		boolean bit = ((data[bytePos + bitPos/8] >> (7 - (bitPos & 0x07))) & 1) != 0;

		bitPos++;
		
		return bit;
	}
	
	public long readBits(int size) {
		long data = peekBits(size);
		bitPos += size;
		return data;
	}

	public long peekBits(int size) {
		final long src;
		if (size == 0) {
			src = 0L;
		} else {
			// p1 and p2 are the absolute start and end bits, q the byte indexes and r the bit
			// offsets. For example bytePos=0, bitPos=3, size=7 gives q1=0, r1=3, q2=1, r2=2, so
			// the low 5 bits of byte 0 join the top 2 bits of byte 1.
			final int p1 = bytePos * 8 + bitPos;
			final int p2 = p1 + size;
			final int q1 = p1 >> 3;
			final int r1 = p1 & 7;
			final int q2 = p2 >> 3;
			final int r2 = p2 & 7;
			if (q1 == q2) {
				// 本命の範囲でデータが終わるケース
				src = ((long)data[q1] & 0xFFL) >> (8 - r2) & ((1 << size) - 1);
			} else {
				// 上位ビットを処理
				long dest = (data[q1] & 0xFF) & (0xFF >> r1);
			
				// 途中をシフトしながら読み出し
				for(int i = q1 + 1; i < q2; i++) {
					dest = (dest << 8) +  ((long)data[i] & 0xFFL);
				}
			
				// 下位ビットを処理
				if (r2 != 0) {
					// When r2 is 0 the field ends exactly on a byte boundary, and byte q2 adds
					// nothing.
					dest = (dest << r2) +  (((long)data[q2] & 0xFFL) >> (8 - r2));
				}
				src = dest;
			}
		}
		return src;
	}

	public long readSignedBits(int size) {
		long data = peekSignedBits(size);
		bitPos += size;
		return data;
	}

	/**
	 * For example size=5 and raw 30 (binary 11110) has its top bit set, so the result is 30 - 32 =
	 * -2.
	 */
	public long peekSignedBits(int size) {
		long data = peekBits(size);
		// 最上位ビットが立っていれば負の値にする
		if ((1L << (size - 1) & data) != 0L) {
			data -= 1L << size;
		}
		return data;
	}
	
	public float readFixed16(int size) {
		float data = peekFixed16(size);
		bitPos += size;
		return data;
	}

	public float peekFixed16(int size) {
		// Reads a 16.16 fixed-point value, so a raw signed 98304 gives 1.5.
		return (float)peekSignedBits(size) / 65536;
	}
	
	//>>>>>>>>>>>> byte/short/int
	public byte readByte() {
		// Returns the byte at the aligned position without advancing bytePos, as readIntLE also
		// leaves it unchanged.
		alignToByte();
		
		return data[bytePos];
	}
	
	public short readUnsignedByte() {
		return (short) ((short)readByte() & 0xFF);
	}

	public int readIntLE(int size) {
		int val = 0;
		alignToByte();
		for(int i = 0; i < size; i++) {
			int t = toUnsigned(data[bytePos + i]) << (i * 8);
			val |= t;
		}
		return val;
	}

	public byte nextByte() {
		// Advances bytePos without aligning, so a nonzero bitPos stays pending.
		return data[bytePos++];
	}
	
	public short nextUnsignedByte() {
		return (short) ((short)nextByte() & 0xFF);
	}

	public short readShort() {
		return (short)readUnsignedShort();
	}

	public int readUnsignedShort() {
		// Low byte first, so 34 12 gives 0x1234.
		int ret = toUnsigned(data[bytePos++]) + (toUnsigned(data[bytePos++]) << 8);

		return ret;
	}

	private short toUnsigned(byte b) {
		return (short) ((short)b & 0xFF);
	}
	
	/**
	 * @param i 長さ。-1の場合は0終端まで読む
	 */
	public byte[] readBytes(int i) {
		// With -1 it scans to a zero byte, consumes that terminator and leaves it out of the copy;
		// pos keeps the start for arraycopy.
		alignToByte();
		
		int size = -1;
		int pos = bytePos; 
		
		if(i == -1) {
			// 末端文字列を処理
			int cnt = 0;
			while(data[bytePos++] != (byte)0x00) {
				cnt++;
			}
			size = cnt;
		} else {
			// 指定された長さにしたがって処理
			skipBytes(i);
			size = i;
		}
		// このときbitPosは必ず0に決まっているので処理は簡単

		byte[] dest = new byte[size];
		System.arraycopy(data, pos, dest, 0, size);

		return dest;
	}

	/**
	 * Decodes an IEEE single by hand: 0x3FC00000 has exponent 127 and fraction 0x400000, giving
	 * 1.5. An all-ones exponent gives infinity or NaN.
	 */
	public float readFloat() {
		// 4バイトあれば足りる
		final int bytes = readLittleEndian(4, false);
		alignToByte();
		
		final int sign = (bytes >>> 31) & 0x01;
		final int exp = (bytes >>> 23) & 0xFF;
		final int coeff = (bytes & 0x007FFFFF);
		
		// 4段階の表現をそれぞれ処理する
		final float result;
		if(exp == 0xFF) {
			if(coeff == 0x00) {
				// infinity
				result = (sign == 0 ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY);
			} else {
				// not a number
				result = Float.NaN;
			}
		} else {
			if(exp == 0x00 && coeff == 0x000) {
				// 0
				result = 0.0f;
			} else {
				double mantissa = ((sign == 0) ? 1 : -1) * (1 + (coeff / Math.pow(2, 23)));
				result = (float)(mantissa * Math.pow(2, exp - 127));
			}
		}
		
		return result;
	}
	
	/**
	 * The first word holds the sign, the 11-bit exponent and the top 20 fraction bits; the second
	 * holds the low 32 fraction bits. It is masked to a long so it stays unsigned.
	 */
	public double readDouble() {
		// 4バイト×2で処理
		final int bytes1 = readLittleEndian(4, false);
		final long bytes2 = readLittleEndian(4, false) & 0xFFFFFFFFL;
		alignToByte();

		final int exp = (bytes1 >>> 20) & 0x7FF;
		final double sign = ((bytes1 >>> 31) & 0x01) == 0 ? 1 : -1;
		final double hi = (bytes1 & 0x000FFFFF) / Math.pow(2, 20);

		return (bytes2 / Math.pow(2, 52) + hi + 1) * sign * Math.pow(2, (exp - 1023));
	}

	//>>>>>>>>>>>> バッファユーティリティ
	
	public int getBytePos() {
		return bytePos;
	}
	
	/**
	 * ポインタを次のバイトの開始位置に合わせる
	 */
	public void alignToByte() {
		// 端数ビットがあれば次のバイトへ進める。
		int b = (bitPos & 0x07) == 0 ? 0 : 1;
		// For example bitPos=11 moves bytePos on by 1 + 1 = 2.
		bytePos += Math.floor(bitPos/8) + b;
		 
		bitPos = 0;
	}

	/**
	 * 指定したバイト分だけポインタをインクリメント(ビットはそのまま)
	 * @param bytes
	 */
	public void skipBytes(int bytes) {
		bytePos += bytes;
	}

	public void seek(int startBytes, int startBits) {
		bytePos = startBytes;
		bitPos = startBits;
	}

	public boolean isEnd() {
		// Only bytePos is checked, so pending bits are not counted.
		return bytePos >= data.length;
	}
}
