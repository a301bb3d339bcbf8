/*
 * Decodes image payloads into Android ARGB_8888 bitmaps stored by integer identifier; get returns
 * null for an identifier never stored, and storing again replaces the earlier bitmap. decodeRaw
 * inflates zlib pixel data, capped at the size its format needs, and converts 8-bit palette,
 * 16-bit, 24-bit or 32-bit pixels. decodeJpeg and applyAlphaMask first pass JPEG bytes through
 * stripJpegHeaders. applyAlphaMask then takes one alpha byte per pixel from a zlib mask.
 */
package jp.telravan.parse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class BitmapCache {
	
	private SparseArray<Bitmap> bitmaps;

	public BitmapCache() {
		this.bitmaps = new SparseArray<Bitmap>();
	}
	
	public Bitmap get(int identifier) {
		return bitmaps.get(identifier);
	}

	public void decodeRaw(int identifier, byte[] buf, int bitCount,
			int colorTableSize, int width, int height, boolean hasAlpha) {
		if(width <= 0 || height <= 0 || colorTableSize < 0
				|| (long) width * height > Integer.MAX_VALUE) {
			throw new RuntimeException("Illegal bitmap size: width=" + width + ", height=" + height);
		}

		// 画像の展開に必要なバイト数
		long expected = 0;
		// Computes the minimum inflated size. For example 8-bit, width 5, height 2 and 256 colours
		// without alpha needs 768 palette bytes, one stride rounded up to 8, and 5 bytes for the
		// last row: 781 in all. Any other bitCount leaves this at 0, so nothing is inflated and
		// the bitmap stays fully transparent.
		if(bitCount == 8) {
			long stride = ((width + 3L) / 4) * 4;
			expected = (long) colorTableSize * (hasAlpha ? 4 : 3) + stride * (height - 1) + width;
		} else if(bitCount == 16) {
			// Rows hold 2 bytes per pixel, plus 2 padding bytes when width is odd, so width 3
			// gives a stride of 8.
			long stride = (long) width * 2 + (width % 2 != 0 ? 2 : 0);
			expected = stride * (height - 1) + (long) width * 2;
		} else if(bitCount == 24 || bitCount == 32) {
			expected = (long) width * height * 4;
		}

		// ZLIBの解凍
		byte[] dest = null;
		try {
			// The cap stops a large stream from inflating past what the pixels need; a shorter
			// result is rejected just below.
			dest = inflate(buf, expected);
		} catch (DataFormatException e) {
			throw new RuntimeException("Illegal ZLIB format", e);
		}
		if(dest.length < expected) {
			throw new RuntimeException("Illegal bitmap data length: " + dest.length);
		}

		// 結果となる画像の生成
		int pos = 0;
		int[] pixels = new int[height * width];
		if(bitCount == 8) {
			// インデックスと色の対応表の生成
			byte[] cr = new byte[colorTableSize];
			byte[] cg = new byte[colorTableSize];
			byte[] cb = new byte[colorTableSize];
			byte[] ca = new byte[colorTableSize];
			for(int i = 0; i < colorTableSize; i++) {
				// RGB
				cr[i] = dest[pos++];
				cg[i] = dest[pos++];
				cb[i] = dest[pos++];
				
				// アルファ
				if(hasAlpha) {
					ca[i] = dest[pos++];
				} else {
					ca[i] = (byte) 0xff;
				}
			}

			// Uses the same rounding as the stride above, so width 5 gives 8; pos now points just
			// past the palette.
			int padding = (int) Math.ceil(width / 4.0) * 4; //画像のスキャンラインは4の倍数になる関係でパディングのサイズを計算
			int k = 0;
			for(int y = 0; y < height; y++) {
				for(int x = 0; x < width; x++) {
					// テーブルをひいて画像の各ピクセルの色を指定
					int v = dest[x + y * padding + pos] & 0xFF;
					if(v >= colorTableSize) {
						throw new RuntimeException("Illegal color index: " + v);
					}
					pixels[k] = argb(ca[v], cr[v], cg[v], cb[v]);
					k++;
				}
			}
		} else if(bitCount == 16) {
			int srcPadding = 0;
			if(width % 2 != 0) {
				// 幅が奇数の場合は各行の末尾に2バイトのパディングがある
				srcPadding = 2;
			}

			// 16bitカラー
			byte ca = (byte)0xff;
			int k = 0;
			for(int y = 0; y < height; y++) {
				for(int x = 0; x < width; x++) {
					// 2バイトから各ピクセルの色を取り出す
					int v = (dest[pos] & 0xFF) * 256 + (dest[pos+1] & 0xFF);
					int vr = (v & 0b111110000000000) >>> 10;
					int vg = (v & 0b000001111100000) >>> 5;
					int vb = (v & 0b000000000011111) >>> 0;
					
					// データの保持は5bitで、
					// 8bitに広げ、下位3bitには上位bitを詰める。
					byte cr = (byte)((vr >>> 2) + (vr << 3));
					byte cg = (byte)((vg >>> 2) + (vg << 3));
					byte cb = (byte)((vb >>> 2) + (vb << 3));
					
					pixels[k] = argb(ca, cr, cg, cb);
					k++;
					
					// 2byteずつデータを保持
					pos += 2;
				}
				pos += srcPadding;
			}
		} else if(bitCount == 24) {
			// これはアルファ値なし
			byte ca = (byte)0xff;
			
			// 1ピクセル4バイト(先頭の1バイトは未使用)
			int k = 0;
			for(int y = 0; y < height; y++) {
				for(int x = 0; x < width; x++) {
					// Skips the unused first byte of each 4-byte pixel.
					pos++;
					byte cr = dest[pos++];
					byte cg = dest[pos++];
					byte cb = dest[pos++];
					
					// インデックスカラーを使っていないのでそのまま指定
					pixels[k] = argb(ca, cr, cg, cb);
					k++;
				}
			}
		} else if(bitCount == 32) {
			// 32bitカラー
			int k = 0;
			for(int y = 0; y < height; y++) {
				for(int x = 0; x < width; x++) {
					// In the data the channels come in the order alpha, red, green, blue.
					byte ca = dest[pos++];
					byte cr = dest[pos++];
					byte cg = dest[pos++];
					byte cb = dest[pos++];
					
					// インデックスカラーを使っていないのでそのまま指定
					pixels[k] = argb(ca, cr, cg, cb);
					k++;
				}
			}
		}

		// 新しいBitmapを生成
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		bitmaps.put(identifier, bitmap);
	}
	
	private int argb(byte ca, byte cr, byte cg, byte cb) {
		return Color.argb((ca & 0xFF), (cr & 0xFF), (cg & 0xFF), (cb & 0xFF));
	}

	/**
	 * Inflates at most limit bytes, in chunks of up to 4096. It stops at the limit or when inflate
	 * returns 0, so the result can be short and callers check its length. end() runs in finally
	 * even on a format error.
	 */
	private static byte[] inflate(byte[] buf, long limit) throws DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(buf, 0, buf.length);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int count = 0;
			while (bos.size() < limit && (count = inflater.inflate(buffer, 0,
					(int) Math.min(buffer.length, limit - bos.size()))) > 0) {
				bos.write(buffer, 0, count);
			}
		} finally {
			inflater.end();
		}
		return bos.toByteArray();
	}

	public void decodeJpegWithAlpha(int identifier, byte[] raw, byte[] alpha) {
		// When raw has at least 4 bytes, the decoder gets raw without its last 2 bytes followed by
		// alpha without its first 2. Otherwise alpha is decoded on its own.
		byte[] sources = alpha;
		if (raw != null && raw.length >= 4) {
			sources = new byte[raw.length - 2 + alpha.length];
			System.arraycopy(raw, 0, sources, 0, raw.length - 2);
			System.arraycopy(alpha, 2, sources, raw.length - 2, alpha.length - 2);
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(sources, 0, sources.length);
		bitmaps.put(identifier, bitmap);
	}

	public void decodeJpeg(int identifier, byte[] src) {
		byte[] internal = stripJpegHeaders(src);
		Bitmap bitmap = BitmapFactory.decodeByteArray(internal, 0, internal.length);
		bitmaps.put(identifier, bitmap);
	}

	/**
	 * JPEGデータから不要なマーカーを取り除く。
	 */
	private byte[] stripJpegHeaders(byte[] internal) {
		// A leading FF D9 FF D8 is simply dropped. Otherwise the data must start with FF D8, and
		// the loop copies marker segments one at a time until FF DA. That segment and everything
		// after it are copied unchanged.
		if( (internal[0] == (byte)0xFF && internal[1] == (byte)0xD9
				&& internal[2] == (byte)0xFF && internal[3] == (byte)0xD8) ) {
			
			// 空のEOI, Filler ヘッダーがついていてくやばい。
			byte[] dest = new byte[internal.length - 4];
			System.arraycopy(internal, 4, dest, 0, dest.length);
			return dest;
		}
		
		// マーカーのついていないByteArrayOutputStream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// いらないJPEGマーカーを取り除く
		int i = 0;
		byte bt1 = internal[i]; 
		if((bt1 == (byte)0xFF) && (internal[i+1] == (byte)0xD8)) {
			baos.write(internal, 0, 2); // SOIマーカっぽいのを見つける
			i += 2;
		} else {
		    // SOIが取れない
		    throw new RuntimeException("SOI missing");
		}

		// JPEGタグの解析をする
		// EOIマーカーっぽいのを見つける
		
		do {
			// 2バイトマーカーを取る
			bt1 = internal[i]; 
			if(bt1 != (byte)0xFF) {
				throw new RuntimeException("JPEG marker invalid: i=" + i);
			}
			
			// EOIマーカーを検査(壊れてんのにあわせんのかウゼエ)
			if((internal[i+1] == (byte)0xD9) && (internal[i+2] == (byte)0xFF) && (internal[i+3] == (byte)0xD8)) { // EOI
				baos.write(internal, i+4, internal.length - (i + 4)); // i+4の空のEOI, Fillerマーカーは抜く
				i=internal.length+1; // 終わる
			}

			else if (internal[i+1] == (byte)0xDA) { // SOS
				// 後ろ残り
				baos.write(internal, i, internal.length-i); 
				// 終わる
				i=internal.length + 1; 
			} 
			
			else {
				// 次のマーカーを見つける
				// 2バイト読む
				int length = (0xFF & internal[i+2]) * 0x100 + (0xFF & internal[i+3]);
				baos.write(internal, i, length + 2); // 現在のマーカーにくっつける
				i += length + 2; // マーカーの終わりに飛ぶ
			}
		} while(i < internal.length);

		return baos.toByteArray();
	}

	/**
	 * Decodes the JPEG, then inflates a width*height mask in row-major order. Each mask byte
	 * becomes that pixel's alpha over the decoded RGB.
	 */
	public void applyAlphaMask(int identifier, byte[] raw, byte[] alpha) {
		byte[] sources = stripJpegHeaders(raw);

		Bitmap bitmap = BitmapFactory.decodeByteArray(sources, 0, sources.length);

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		long maskSize = (long) width * height;
		byte[] mask = null;
		try {
			mask = inflate(alpha, maskSize);
		} catch (DataFormatException e) {
			throw new RuntimeException("Illegal ZLIB format", e);
		}
		if(mask.length < maskSize) {
			// The decoded bitmap is recycled before throwing, so its pixel memory is released.
			bitmap.recycle();
			throw new RuntimeException("Illegal alpha data length: " + mask.length);
		}
		Bitmap swfBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int pos = 0;
		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width; x++) {
				int argb = bitmap.getPixel(x, y);
				int rgb = (0x00ffffff & argb);
				byte a = mask[pos++];

				// Shifting the signed byte left 24 keeps only its low 8 bits in the alpha channel,
				// so 0x80 still becomes alpha 0x80.
				swfBitmap.setPixel(x, y, (a << 24) + (rgb));
			}
		}
		bitmap.recycle();
		bitmaps.put(identifier, swfBitmap);
	}
}
