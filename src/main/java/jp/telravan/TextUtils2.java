/*
 * Static helpers for lists and strings, morph-shape interpolation, half-width text measuring and
 * rectangle union. morphToShape blends a ShapeTag's start and end bounds, fills, lines and edges
 * at one ratio through lerpColor and lerpMatrix, and caches the result under a packIndices key.
 * The text functions all take widths from isHalfWidthChar, so wrapLines, truncateText and
 * measureWidth agree on every character's width.
 */
package jp.telravan;

import android.util.SparseArray;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.List;

import jp.b.a.render.MovieClip;
import jp.telravan.shape.DisplayTag;
import jp.telravan.shape.ShapeTag;
import jp.telravan.shape.StyledShape;
import jp.b.a.swf.Bounds;
import jp.b.a.swf.LineType;
import jp.b.a.swf.RecordType;
import jp.b.a.swf.SwfColor;
import jp.b.a.swf.SwfColorRange;
import jp.b.a.swf.SwfFillOption;
import jp.b.a.swf.SwfFillStyle;
import jp.b.a.swf.SwfGradientRecord;
import jp.b.a.swf.SwfGradientStop;
import jp.b.a.swf.SwfLineStyle;
import jp.b.a.swf.SwfMatrix;
import jp.b.a.swf.SwfShapeData;
import jp.telravan.player.swf.record.CurveRecord;
import jp.telravan.player.swf.record.LineRecord;
import jp.telravan.player.swf.record.ShapeRecord;

public class TextUtils2 {
	private static final Logger logger = new Logger();

	public static <O> void removeItem(List<O> array, O o) {
		array.remove(o);
	}

	public static MovieClip.ClipState copyClipState(MovieClip.ClipState cs) {
		return cs.copy();
	}

	/**
	 * Example: [a, b, c] with ", " gives "a, b, c", and an empty list gives an empty string.
	 */
	public static String join(List<? extends Object> list, String separator) {
		String glue = "";
		StringBuilder ret = new StringBuilder();
		for (Object o : list) {
			ret.append(glue).append(o);
			glue = separator;
		}
		return ret.toString();
	}

	// --------------------------------------------------------------------------
	// Polyfill: StringUtils
	// --------------------------------------------------------------------------

	public static boolean contentEquals(CharSequence s1, CharSequence s2) {
		// Two nulls are equal and one null is not; otherwise the sequences are equal only if they
		// have the same length and the same char at every index.
		if (s1 == null) {
			return s2 == null;
		} else if (s2 != null) {
			int n = s1.length();

			if (n == s2.length())
			{
				for (int i = 0; i < n; i++) {
					if (s1.charAt(i) != s2.charAt(i))
					{
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	public static boolean isMorphShapeId(int i) {
		return i >= 65536;
	}

	/** Shapeの補間結果をキャッシュするmapのkeyを作成します。 */
	public static int packIndices(int primary, int secondary) {
		// Example: primary 3 and secondary 100 give 3*65536+100 = 196708; the key stays distinct
		// only while secondary is below 65536.
		return (primary % 65536) * 65536 + secondary;
	}

	public static StyledShape morphToShape(PlayerContext context, ShapeTag shapeTag, final int ratio, final SparseArray<DisplayTag> shapeCache) {

		// e weights the end shape and s the start shape: ratio 0 gives the start shape, 65535 the
		// end shape, and 32768 about half of each.
		float e = ratio * 1f / 65535;
		float s  = 1 - e;
		int id = packIndices(shapeTag.getTagType(), ratio);

		StyledShape virtualShape;

		//既にキャッシュ内にる場合は取り出地返す
		if(shapeCache.get(id) != null){
			virtualShape = (StyledShape)shapeCache.get(id);
			return virtualShape;
		}

		// 補間計算を行う
		{
			// Bound (Rectangle float情報)の計算
			Bounds bound =
				new Bounds(
					Math.round(shapeTag.startBounds.xMin * s + shapeTag.endBounds.xMin * e),
					Math.round(shapeTag.startBounds.yMin * s + shapeTag.endBounds.yMin * e),
					Math.round(shapeTag.startBounds.xMax * s + shapeTag.endBounds.xMax * e),
					Math.round(shapeTag.startBounds.yMax * s + shapeTag.endBounds.yMax * e));

			// Fill計算
			List<SwfFillStyle> tempFill = new ArrayList<SwfFillStyle>();

			// Shapeの中身の塗の変形
			for (SwfFillOption fill : shapeTag.fillStyles) {
				// Solid fills blend the two colours; gradient fills blend each stop's colour and
				// ratio plus the matrix; other fill types are logged and left out of the resulting
				// array.
				if(fill.type.isSolid()){
					//固定色・透過の場合
					SwfFillStyle f = new SwfFillStyle(fill.type,
						lerpColor(fill.startColor, fill.endColor, e, s), null, -1, null);
					tempFill.add(f);
				} else if (fill.type.isGradient()) {
					//グラデーションの場合
					List<SwfGradientRecord> temp3 = new ArrayList<SwfGradientRecord>();

					for(int i2 = 0, r2 = fill.stops.length; i2 < r2; i2 ++){
						SwfGradientStop ds2 = fill.stops[i2];
						temp3.add(
							new SwfGradientRecord( //shortで取れるが中身はRatio(0-255)
								lerpColor(ds2.startColor, ds2.endColor, e, s), //色
								(short)Math.round(ds2.startRatio * s + ds2.endRatio * e)
							));
					}

					//グラデーションの矩形のMatrix (gradient transform)の計算
					SwfMatrix matrix = lerpMatrix(fill.startMatrix, fill.endMatrix, e, s);

					tempFill.add(
						new SwfFillStyle(
							fill.type,
							null,
							temp3.toArray(new SwfGradientRecord[temp3.size()]),
							-1,
							matrix
						)
					);
				} else {
					// 上記以外の塗りは未対応
					logger.logError("[makeVirtualShapeFromMorph] unimplemnted fillStyleType: " + fill.type + ", " + shapeTag);
				}
			}

			SwfFillStyle[] fillStyles = tempFill.toArray(new SwfFillStyle[tempFill.size()]);
			// 線の太さ・線の色を補間する（線種は実線）
			List<SwfLineStyle> lines = new ArrayList<SwfLineStyle>();
			// Each line becomes a solid line with blended colour and a width rounded to int;
			// widths 20 and 40 at e=0.5 give 30.
			for (SwfColorRange line : shapeTag.lineStyles) {
				lines.add(new SwfLineStyle(
					LineType.SolidLine,
					lerpColor(line.rangeStartColor, line.rangeEndColor, e, s),
					Math.round(line.startWidth * s + line.endWidth * e)));
			}
			SwfLineStyle[] lineStyles = lines.toArray(new SwfLineStyle[lines.size()]);


			SwfShapeData lineShapeDef = shapeTag.endEdges;
			// start と end のエッジ数が異なる
			if(shapeTag.startEdges.records.length != shapeTag.endEdges.records.length){
				// If end has exactly one record fewer and does not begin with a style record,
				// start's first record is put in front; any other mismatch yields and caches a
				// shape with no edges.
				if(shapeTag.startEdges.records.length - 1 == shapeTag.endEdges.records.length
						&& shapeTag.endEdges.records[0].getType() != RecordType.ShapeStyle){
					logger.logError("[makeVirtualShapeFromMorph] StyleChangeRecord of endEdge start is missing, so assume equals to startEdge[0]");
					ShapeRecord[] rec2 = new ShapeRecord[shapeTag.endEdges.records.length + 1];
					rec2[0] = shapeTag.startEdges.records[0];
					System.arraycopy(shapeTag.endEdges.records, 0, rec2, 1, shapeTag.endEdges.records.length);
					lineShapeDef = new SwfShapeData(shapeTag.endEdges.fillIndexBits, shapeTag.endEdges.lineIndexBits, rec2);
				} else {
					logger.logError("[makeVirtualShapeFromMorph] Illegal edges. end edges must be same number as start edges. ignored");
					ShapeRecord[] edgeRecords = new ShapeRecord[0];
					virtualShape = new StyledShape(context, id, bound, fillStyles, lineStyles, edgeRecords);
					shapeCache.put(id, virtualShape);
					return virtualShape;
				}
			}

			// エッジの補間
			List<ShapeRecord> edges = new ArrayList<ShapeRecord>();

			for (int i2 = 0; i2 < shapeTag.startEdges.records.length; i2 ++) {

				ShapeRecord rec = shapeTag.startEdges.records[i2];
				ShapeRecord nrec = lineShapeDef.records[i2];

				// A line paired with a curve is rebuilt as a curve whose four deltas are half the
				// line's, e.g. line (100, 40) becomes (50, 20, 50, 20), so interpolate blends two
				// curves.
				if(rec.getType() == RecordType.Curve && nrec.getType() == RecordType.Line){
					//ベジェ曲線⇔直線
					LineRecord lineRec = (LineRecord)nrec;
					nrec = new CurveRecord(
						lineRec.deltaX / 2, lineRec.deltaY / 2,
						lineRec.deltaX / 2, lineRec.deltaY / 2);
				} else if (rec.getType() == RecordType.Line && nrec.getType() == RecordType.Curve) {
					//直線⇔ベジェ曲線
					LineRecord lineRec = (LineRecord)rec;
					rec = new CurveRecord(
						lineRec.deltaX / 2, lineRec.deltaY / 2,
						lineRec.deltaX / 2, lineRec.deltaY / 2);
				}

				edges.add(rec.interpolate(nrec, e, s));
			}

			ShapeRecord[] edgeRecords = edges.toArray(new ShapeRecord[edges.size()]);

			virtualShape = new StyledShape(context, id, bound, fillStyles, lineStyles, edgeRecords);
			shapeCache.put(id, virtualShape);
			return virtualShape;
		}
	}

	/**
	 * f weights end and g weights start, and callers pass (e, s); red 0 to 200 at f=0.25 gives
	 * round(0*0.75+200*0.25) = 50.
	 */
	public static SwfColor lerpColor(
			final SwfColor start, final SwfColor end, final double f, final double g) {
		return new SwfColor(
			(short)(int)Math.round(start.red * g + end.red * f),
			(short)(int)Math.round(start.green * g + end.green * f),
			(short)(int)Math.round(start.blue * g + end.blue * f),
			Math.round(start.alpha * g + end.alpha * f));
	}

	/**
	 * Rotations and scales stay fractional while translations are rounded.
	 */
	public static SwfMatrix lerpMatrix(
			final SwfMatrix start, final SwfMatrix end, final float f, final float g) {
		return SwfMatrix.create(
				start.getRotate0() * g + end.getRotate0() * f,
				start.getRotate1() * g + end.getRotate1() * f,
				start.getScaleX() * g + end.getScaleX() * f,
				start.getScaleY() * g + end.getScaleY() * f,
				Math.round(start.getTranslateX() * g + end.getTranslateX() * f),
				Math.round(start.getTranslateY() * g + end.getTranslateY() * f)
			);
	}

	// --------------------------------------------------------------------------

	/**
	 * 指定の文字が1バイト文字か判定。FlashのtextField.defaultTextFormatの文字のサイズは半角単位のためこの判定を使うアルファベットのみ対応。<br>
	 * ここの文字は国際化対応しとらん。<br>
	 *
	 * @param ch 文字
	 * @return 文字が1バイト文字の場合true
	 */
	public static boolean isHalfWidthChar(char ch) {
		// 32(' ')から126('~')までのASCII文字と半角カナ
		String halfwidth =
				"[" +
				"\uFF61\uFF62\uFF63\uFF64\uFF65\uFF66\uFF67\uFF68" +
				"\uFF69\uFF6A\uFF6B\uFF6C\uFF6D\uFF6E\uFF6F\uFF70" +
				"\uFF71\uFF72\uFF73\uFF74\uFF75\uFF76\uFF77\uFF78" +
				"\uFF79\uFF7A\uFF7B\uFF7C\uFF7D\uFF7E\uFF7F\uFF80" +
				"\uFF81\uFF82\uFF83\uFF84\uFF85\uFF86\uFF87\uFF88" +
				"\uFF89\uFF8A\uFF8B\uFF8C\uFF8D\uFF8E\uFF8F\uFF90" +
				"\uFF91\uFF92\uFF93\uFF94\uFF95\uFF96\uFF97\uFF98" +
				"\uFF99\uFF9A\uFF9B\uFF9C\uFF9D\uFF9E\uFF9F" +
			"]";
		// ASCII 32 to 126 and the characters in halfwidth count as width 1; every other char
		// counts as width 2.
		return (32 <= ch && ch <= 126) || halfwidth.indexOf(ch) >= 0;
	}

	/**
	 * 改行コード(CRLF, CR)をLFに統一する。
	 *
	 * @param text 対象の文字列
	 * @return 置換後の文字
	 */
	public static String normalizeNewlines(String text) {
		// CRLF is replaced first so it becomes one LF rather than two.
		return text.replace("\r\n", "\n").replace("\r", "\n");
	}

	/**
	 * 改行と1行の最大幅(半角単位)で文字列を行に分割する。
	 *
	 * @param  text 分割する文字列
	 * @param maxWidth 1行の最大幅。0の場合は改行でのみ分割する
	 * @return 行の配列
	 */
	public static String[] wrapLines(String text, final int maxWidth) {
		String val = normalizeNewlines(text);

		String[] ret;
		// A limit of -1 keeps trailing empty strings, so text ending in a newline yields a final
		// empty line.
		if (maxWidth == 0) {
			// 0の場合は改行でのみ分割する
			ret = val.split("\n", -1);
		} else {
			List<String> lines = new ArrayList<String>();
			StringBuilder line = new StringBuilder();
			int currentWidth = 0;
			// Greedy wrap: a char that would push the width past maxWidth starts a new line. With
			// maxWidth 3, "abcd" gives "abc" and "d"; a width-2 char after "ab" moves to the next
			// line.
			for (int i = 0; i < val.length(); i++) {
				char ch = val.charAt(i);
				int chWidth = isHalfWidthChar(ch) ? 1 : 2;
				if (ch == '\n') {
					lines.add(line.toString());
					line.delete(0, line.length());
					currentWidth = 0;
				} else if (currentWidth + chWidth > maxWidth) {
					lines.add(line.toString());
					line.delete(0, line.length());
					line.append(ch);
					currentWidth = chWidth;
				} else {
					line.append(ch);
					currentWidth += chWidth;
				}
			}
			// The last line is always added, so empty text gives one empty line.
			lines.add(line.toString());
			ret = lines.toArray(new String[lines.size()]);
		}
		return ret;
	}

	/**
	 * 半角単位の位置offsetから、半角換算でmaxWidth以内に収まるように文字列を切り出す。<br>
	 * 途中で切れる全角文字は半角の中点に置き換える。
	 * @param s 文字列
	 * @param offset 開始位置(半角単位)
	 * @param maxWidth 最大幅(半角単位)
	 * @return 切り出した文字列
	 */
	public static String truncateText(String s, int offset, int maxWidth) {
		CharArrayWriter text = new CharArrayWriter();

		int cnt = 0;
		int i;
		// Skips whole chars until their width reaches offset; an offset past the text's total
		// width makes charAt throw StringIndexOutOfBoundsException.
		for (i = 0; cnt < offset; i++) {
			cnt += isHalfWidthChar(s.charAt(i)) ? 1 : 2;
		}
		int width = 0;
		// cnt overshoots only when offset falls inside a width-2 char: offset 1 with a wide first
		// char gives cnt 2.
		if (cnt != offset) {
			// 開始位置が全角文字の途中にある
			text.write('\uFF65');
			width = 1;
		}
		for (; i < s.length() && width < maxWidth; i++) {
			char ch = s.charAt(i);
			int chWidth = isHalfWidthChar(ch) ? 1 : 2;
			// A wide char that does not fit in the remaining column is replaced by the width-1
			// substitute, which fills that column.
			if (width + chWidth > maxWidth) {
				text.write('\uFF65');
				width++;
			} else {
				text.write(ch);
				width += chWidth;
			}
		}
		return text.toString();
	}

	/**
	 * 半角単位の文字の長さを取得。<br>
	 * FlashのtextField.defaultTextFormatの文字のサイズは半角単位のため<br>
	 * この判定を使うアルファベットのみ対応。<br>
	 *
	 * @param text 文字列
	 * @return 半角単位の文字の長さ
	 */
	public static int measureWidth(CharSequence text) {
		// Example: "ab" followed by one wide char gives 1+1+2 = 4.
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			width += isHalfWidthChar(ch) ? 1 : 2;
		}
		return width;
	}

	/**
	 * バウンダリ情報の和矩形
	 * @param x1 バウンダリ1
	 * @param x2 バウンダリ2
	 * @return
	 *   一方が他方に含まれる場合は含む側のバウンダリ、それ以外は両方を囲む新しいバウンダリ
	 */
	public static Bounds unionRect(Bounds x1, Bounds x2) {
		// If one Bounds contains the other, the containing object itself is returned; otherwise a
		// new Bounds takes the minimum and maximum of each edge.
		if(x1.isWithin(x2)){
			return x2;
		} else if(x2.isWithin(x1)){
			return x1;
		} else {
			return new Bounds(
					Math.min(x1.xMin, x2.xMin), Math.min(x1.yMin, x2.yMin), Math.max(x1.xMax, x2.xMax), Math.max(x1.yMax, x2.yMax));
		}
	}
}
