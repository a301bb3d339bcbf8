/*
 * Turns an SWF byte stream whose signature is FWS into a SwfCharacter. The whole stream is
 * buffered, the header is checked and read, and then tags are read one after another. Each tag is
 * handed to a handler from TagHandlerFactory, together with the shared reader and state. All
 * reading goes through one BitReader cursor, so each method must consume exactly its own record,
 * and most of them realign to a byte boundary first. A RenderState built for each parse carries
 * what records need from their context: the current tag type, which picks RGB or RGBA colors and
 * other variants; the current fill and line index widths for shape records; and the stack of
 * LayerTables being filled.
 */
package jp.telravan.parse;

import android.util.SparseIntArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import jp.telravan.Key;
import jp.telravan.Logger;
import jp.telravan.Player;
import jp.b.a.e.parse.OpParser;
import jp.b.a.e.parse.OpRegistry;
import jp.b.a.e.exec.TagHandlerFactory;
import jp.b.a.swf.Bounds;
import jp.b.a.swf.ButtonCondAction;
import jp.b.a.swf.ButtonState;
import jp.b.a.swf.FillType;
import jp.b.a.swf.LineType;
import jp.b.a.swf.SwfCharacter;
import jp.b.a.swf.SwfColor;
import jp.b.a.swf.SwfColorRange;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfFillOption;
import jp.b.a.swf.SwfFillStyle;
import jp.b.a.swf.SwfGradientRecord;
import jp.b.a.swf.SwfGradientStop;
import jp.b.a.swf.SwfLineStyle;
import jp.b.a.swf.SwfMatrix;
import jp.b.a.swf.SwfGlyphEntry;
import jp.b.a.swf.SwfReserved;
import jp.b.a.swf.SwfShape;
import jp.b.a.swf.SwfShapeData;
import jp.b.a.swf.SwfTextRecord;
import jp.telravan.player.swf.record.CurveRecord;
import jp.telravan.player.swf.record.LineRecord;
import jp.telravan.player.swf.record.ShapeRecord;
import jp.telravan.player.swf.record.StyleRecord;
import jp.b.a.f.command.CommandFactory;
import jp.norvetra.action.Action;
import jp.norvetra.action.SizedAction;

public class SwfParser {
	private static final Logger LOG = new Logger();
	public final Player context;
	/**
	 * Fetched once per parser; readAction asks it for the OpParser registered for each action
	 * code.
	 */
	private final OpRegistry actions = OpRegistry.getInstance();

	public final CommandFactory pool = CommandFactory.getInstance();

	public SwfParser(Player context) {
		this.context = context;
	}

	/**
	 * Uses a default LocaleCharset, which decides how strings are decoded for files older than
	 * version 6.
	 */
	public SwfCharacter parse(final InputStream is) throws IOException {
		return parse(is, new LocaleCharset());
	}

	public SwfCharacter parse(final InputStream is, LocaleCharset localeCharset)
			throws IOException {
		// The whole stream is read into memory first, because BitReader works over a byte array
		// and parseTags seeks by absolute position.
		BitReader data = new BitReader(readAll(is));
		return parseSwf(data, localeCharset);
	}

	/**
	 * Copies the stream in 64 KiB chunks until read reports no more bytes; the stream is left open
	 * for the caller.
	 */
	private byte[] readAll(final InputStream is) throws IOException {
		final BufferedInputStream bis = new BufferedInputStream(is);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final byte[] b = new byte[65536];
		for (int read = 0; (read = bis.read(b, 0, b.length)) > 0;) {
			baos.write(b, 0, read);
		}
		return baos.toByteArray();
	}

	/**
	 * Reads the header fields in stored order, then the tag list, so reordering any step would
	 * shift every later read; returns null for a signature other than FWS and throws for a version
	 * above 4.
	 */
	private SwfCharacter parseSwf(final BitReader data,
			final LocaleCharset localeCharset) {
		// R ドキュメントのヘッダ

		if (data.nextUnsignedByte() != 'F' || data.nextUnsignedByte() != 'W'
				|| data.nextUnsignedByte() != 'S') {
			// The || chain stops at the first byte that does not match, so the cursor is left
			// wherever the check failed.
			LOG.logDebug("Unsupported signature");
			return null;
		}

		final short version = data.nextUnsignedByte();
		LOG.logInfo("+++Flash player version: " + version);
		// Only versions up to 4 get past here, so on this path readString always takes the
		// locale-charset branch.
		if (version > 4) {
			throw new RuntimeException(
					"Unsupported Flash Version Detected: " + version);
		}
		// skip: Count Bytes in File = 4
		data.skipBytes(4);

		// A fresh state for each file; version and charset are set before any tag is read, because
		// the string readers consult them.
		RenderState state = new RenderState(this);
		state.version = version;
		state.localeCharset = localeCharset;

		final Bounds frameSize = readRect(data, state);
		LOG.logInfo("frameSize: " + frameSize);

		// 1. skip the fractional part of the 8.8 fixed-point frame rate
		data.skipBytes(1);

		// 2. integer part of the frame rate
		final short frameRate = data.nextUnsignedByte();
		// 3. skip: Frame Count 16-bit
		data.skipBytes(2);

		// parseTags pushes its own LayerTable and returns it when it pops, so this container is
		// the table filled during the top-level tag loop.
		LayerTable container = parseTags(data, state);

		// The frame rate keeps only the integer byte, so 12.5 stored as 0x80 then 0x0C comes out
		// as 12.
		return new SwfCharacter(2, 1, // immutable
				frameRate, // frameRate
				frameSize, // frameSize
				"FWS", // signature
				version,
				state.entries, // entries
				container, state.background, state.resources
				);
	}

	/**
	 * Reads tags until the data ends or a tag with code 0 has been handled. Each tag header is a
	 * 16-bit value whose upper 10 bits are the code and whose lower 6 bits are the length.
	 */
	public LayerTable parseTags(final BitReader data, RenderState state) {
		state.stateStack.push(new LayerTable());
		while (!data.isEnd()) {
			int tagCodeAndLength = data.readUnsigned(2);
			// Example: 0x0043 gives code 1 (0x43 >> 6) and length 3 (0x43 & 0x3f).
			int tagCode = tagCodeAndLength >> 6;
			int length = tagCodeAndLength & 0x3f;
			// A short length of 0x3f marks a long header, and the real length follows as a 4-byte
			// value.
			if (length == 0x3f) {
				length = data.readUnsigned(4);
			}
			state.tagType = tagCode;
			// tagEnd is taken after the header has been consumed, so it marks where the next tag
			// header begins.
			state.tagEnd = data.getBytePos() + length;
			TagHandlerFactory factory = TagHandlerFactory.getInstance();
			// tagType is set before the handler runs, because the style, color and button readers
			// branch on it.
			factory.getHandler(tagCode).apply(data, state);
			data.alignToByte();
			// If the handler read fewer or more bytes than declared, the cursor is moved to tagEnd
			// so that the next header is read in the right place; the mismatch is only logged.
			if (state.tagEnd != data.getBytePos()) {
				if (LOG.isEnabled()) {
					LOG.logError("unused tag data: type=" + tagCode + ", length="
							+ length + ", end=" + state.tagEnd + ", currentOffset="
							+ data.getBytePos());
				}
				data.seek(state.tagEnd, 0);
			}
			// The end tag goes through its handler like any other tag before the loop stops, so no
			// bytes after it are read.
			if (tagCode == 0) {
				break;
			}
		}
		return state.stateStack.pop();
	}

	/**
	 * Reads a 5-bit field width, then xMin, xMax, yMin and yMax as signed fields of that width.
	 * Example: a width of 15 makes 5 + 4*15 = 65 bits, padded to 9 bytes.
	 */
	public Bounds readRect(final BitReader data, RenderState state) {
		final int numBits = (int) data.readBits(5);
		int xMin = (int) data.readSignedBits(numBits);
		int xMax = (int) data.readSignedBits(numBits);
		int yMin = (int) data.readSignedBits(numBits);
		int yMax = (int) data.readSignedBits(numBits);
		data.alignToByte();

		// Bounds takes xMin, yMin, xMax, yMax, which is not the order they were read in.
		return new Bounds(xMin, yMin, xMax, yMax);
	}

	/**
	 * Skips 2 bits, then reads six flags in fixed order, followed by the character id, the depth
	 * and the matrix. The color transform and its optional extras are read only when the current
	 * tag type is 0x22.
	 */
	public ButtonRecord readButtonRecord(final BitReader data,
			RenderState state) {
		data.alignToByte();
		data.bitPos += 2;
		boolean hasBlendMode = data.readBit();
		boolean hasFilterList = data.readBit();
		boolean hasHit = data.readBit();
		boolean hasDown = data.readBit();
		boolean hasOver = data.readBit();
		boolean hasUp = data.readBit();
		data.alignToByte();
		int characterId = data.readUnsignedShort();
		int placeDepth = data.readUnsignedShort();
		SwfMatrix placeMatrix = readMatrix(data, state);
		SwfColorTransform color = null;
		if (state.tagType == 0x22) {
			color = readColorTransform(data, state);
			if (hasFilterList) {
				/* SWFBUTTONRECORD.Params.filterlist = */readUnimplemented(
						data, state);
			}
			// The blend mode byte is consumed to keep the cursor in step, but its value is
			// dropped.
			if (hasBlendMode) {
				/* SWFBUTTONRECORD.Params.blendmode = */data
						.nextUnsignedByte();
			}
		}
		// Each set flag adds its state, and the set is wrapped read-only before it goes into the
		// record.
		EnumSet<ButtonState> state2 = EnumSet.noneOf(ButtonState.class);
		if (hasHit) {
			state2.add(ButtonState.Hit);
		}
		if (hasDown) {
			state2.add(ButtonState.Down);
		}
		if (hasOver) {
			state2.add(ButtonState.Over);
		}
		if (hasUp) {
			state2.add(ButtonState.Up);
		}

		return new ButtonRecord(// R ボタンレコード
				characterId, // CharacterId
				placeDepth, // PlaceDepth
				placeMatrix, // PlaceMatrix
				color, // ColorTransform
				Collections.unmodifiableSet(state2) // State
		);
	}

	private SwfReserved[] readUnimplemented(final BitReader data,
			RenderState state) {
		throw new RuntimeException("Not implemented yet on the original ExGame!");
	}

	/**
	 * Reads two presence flags and a shared 4-bit field width, then four multipliers and four add
	 * terms as signed fields. Multipliers are divided by 256, so 256 becomes 1.0 and 128 becomes
	 * 0.5.
	 */
	public SwfColorTransform readColorTransform(final BitReader data,
			RenderState state) {
		// f(c) = c * multTerms / 256 + addTerms
		data.alignToByte();
		boolean hasAdd = data.readBit();
		boolean hasMult = data.readBit();
		int nbits = (int) data.readBits(4);
		short rmult, gmult, bmult, amult;
		if (hasMult) {
			rmult = (short) data.readSignedBits(nbits);
			gmult = (short) data.readSignedBits(nbits);
			bmult = (short) data.readSignedBits(nbits);
			amult = (short) data.readSignedBits(nbits);
		} else {
			// Absent multipliers default to 256, which is 1.0 after scaling and leaves colors
			// unchanged.
			rmult = gmult = bmult = amult = 256;
		}
		// Add terms are not scaled and default to 0 when absent.
		short radd = 0, gadd = 0, badd = 0, aadd = 0;
		if (hasAdd) {
			radd = (short) data.readSignedBits(nbits);
			gadd = (short) data.readSignedBits(nbits);
			badd = (short) data.readSignedBits(nbits);
			aadd = (short) data.readSignedBits(nbits);
		}
		data.alignToByte();
		return SwfColorTransform.create(rmult / 256f, gmult / 256f,
				bmult / 256f, amult / 256f, radd, gadd, badd, aadd);
	}

	/**
	 * The scale pair and the rotate/skew pair are optional, each with its own 5-bit width; the
	 * translation pair is always present.
	 */
	public SwfMatrix readMatrix(final BitReader data,
			RenderState state) {
		// These defaults give the identity matrix when both optional parts are absent.
		float scaleX = 1.0f, scaleY = 1.0f, rotSkewX = 0.0f, rotSkewY = 0.0f;
		data.alignToByte();
		boolean hasScale = data.readBit();
		if (hasScale) {
			int scaleBits = (int) data.readBits(5);
			scaleX = data.readFixed16(scaleBits);
			scaleY = data.readFixed16(scaleBits);
		}
		boolean hasRotSkew = data.readBit();
		if (hasRotSkew) {
			int rotSkewBits = (int) data.readBits(5);
			rotSkewX = data.readFixed16(rotSkewBits);
			rotSkewY = data.readFixed16(rotSkewBits);
		}
		int translateBits = (int) data.readBits(5);
		int translateX = (int) data.readSignedBits(translateBits);
		int translateY = (int) data.readSignedBits(translateBits);
		data.alignToByte();
		return SwfMatrix.create(rotSkewX, rotSkewY, scaleX, scaleY, translateX,
				translateY);
	}

	/**
	 * Reads action records up to a zero end byte and returns them in order; the list may hold
	 * nulls for unsupported codes. Byte offsets, relative to the list start, are mapped both ways
	 * to list indices so that sizes can be rewritten as index distances.
	 */
	public List<Action> readActions(final BitReader data,
			RenderState state) {
		ArrayList<Action> actions = new ArrayList<Action>();
		int initBytePos = data.getBytePos();
		SparseIntArray byteCodeToId = new SparseIntArray();
		SparseIntArray idToByteCode = new SparseIntArray();

		int pos = 0;
		// Cleared before reading, so that only parsers of this list can request the rewrite below.
		state.needsOffsetFix = false;
		// The end byte is stepped over by skipBytes after the loop; each action's code is read
		// inside readAction.
		while (data.readByte() != 0) {
			// Offset of this action's first byte, relative to the list start, recorded against its
			// index pos.
			Integer id = data.getBytePos() - initBytePos;
			idToByteCode.put(pos, id);
			byteCodeToId.put(id, pos++);
			actions.add(readAction(data, state));
		}
		// bytecode が ...00 の時の id(終了の場所)
		Integer id = data.getBytePos() - initBytePos;
		idToByteCode.put(pos, id);
		byteCodeToId.put(id, pos++);
		data.skipBytes(1);
		// For each SizedAction, the target offset is the next index's offset plus the size, turned
		// into an index distance. Example: actions at offsets 0, 3 and 8 with the end byte at 10;
		// action 0 with size 5 targets 3 + 5 = 8, which is index 2, so its value becomes 2 - 0 =
		// 2.
		if (state.needsOffsetFix) {
			for (int i = 0; i < actions.size(); i++) {
				Action action_tmp = actions.get(i);
				if (action_tmp instanceof SizedAction) {
					SizedAction action = (SizedAction) action_tmp;
					id = idToByteCode.get(i + 1);
					// An offset that is not the start of an action is absent from byteCodeToId,
					// and SparseIntArray.get then returns 0.
					action.setValue(byteCodeToId
							.get(id + action.getSize()) - i);
				}
			}
		}

		return actions;
	}

	/**
	 * Reads a code byte, then a 16-bit length only for codes 0x80 and up, then leaves the body to
	 * the OpParser registered for the code; actionLength is stored in the state for that parser.
	 */
	public Action readAction(final BitReader data, RenderState state) {
		// R Swfアクションレコード
		// 1. アクションコード 8bit クローズドエンドバイト
		int code = data.readUnsigned(1);

		// 2. アクション長 16bit アクションコードが0x80以上の場合のみ
		if (code >= 0x80) {
			state.actionLength = data.readUnsigned(2);
		} else {
			state.actionLength = 0;
		}

		// 3. 各アクション ビットエンドアドレス
		OpParser parser = actions.getParser(code);
		// Unknown codes are logged and their body is read past, so the next record starts in the
		// right place; null takes that action's slot in the list.
		if (parser == null) {
			LOG.logError("[SWFACTIONRECORD.toJSON] unsupported action code: "
					+ code);
			if (state.actionLength != 0) {
				// skip the action body
				data.readUnsigned(state.actionLength);
			}
			return null;
		}
		return parser.parse(code, data, state);
	}

	/**
	 * Reads bytes up to a zero terminator, which is consumed but not kept. It decodes them as
	 * UTF-8 from version 6 on and with the locale charset below that.
	 */
	public String readString(final BitReader data, RenderState state) {
		// 0x00で終わる文字列を読み込
		data.alignToByte();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte b;
		while ((b = (byte) data.readUnsigned(1)) != 0) {
			baos.write(b);
		}

		final byte[] data2 = baos.toByteArray();

		String encoding;
		if (state.version >= 6) {
			encoding = "UTF-8";
		} else {
			encoding = state.localeCharset.charset;
		}
		String value;
		// An unsupported charset name falls back to ISO-8859-1, which every Java platform must
		// provide, so the inner catch cannot be reached in practice.
		try {
			value = new String(data2, encoding);
		} catch (UnsupportedEncodingException e) {
			LOG.logInfoWithCause("UnsupportedEncodine: " + encoding, e);
			try {
				value = new String(data2, "ISO-8859-1");
			} catch (UnsupportedEncodingException e2) {
				throw new RuntimeException("Can't happend!", e2);
			}
		}
		return value;
	}

	/**
	 * Reads a 16-bit size, eight transition flags, a 7-bit key field and one more flag, then an
	 * action list. The flags are passed to ButtonCondAction in a different order from the one they
	 * are read in, so the local names carry the meaning, not the positions.
	 */
	public ButtonCondAction readButtonCondAction(final BitReader data,
			RenderState state) {
		data.alignToByte();
		int condActionSize = data.readUnsignedShort();

		boolean IdleToOverDown = data.readBit();
		boolean OutDownToIdle = data.readBit();
		boolean OutDownToOverDown = data.readBit();
		boolean OverDownToOutDown = data.readBit();
		boolean OverDownToOverUp = data.readBit();
		boolean OverUpToOverDown = data.readBit();
		boolean OverUpToIdle = data.readBit();
		boolean IdleToOverUp = data.readBit();
		// The 7-bit key value is cast to a char and looked up with Key.fromChar.
		Key keyCode = Key.fromChar((char) (int) data.readBits(7));
		boolean OverDownToIdle = data.readBit();
		data.alignToByte();
		List<Action> actions = readActions(data, state);
		// R ActionEndFlag 8
		actions.add(null);
		data.alignToByte();
		return new ButtonCondAction(actions.toArray(new Action[actions.size()]),
				IdleToOverUp,
				IdleToOverDown,
				OverUpToIdle,
				OverUpToOverDown,
				OverDownToIdle,
				OverDownToOverUp,
				OverDownToOutDown,
				OutDownToOverDown,
				OutDownToIdle,
				keyCode);
	}

	/**
	 * Reads red, green, blue and alpha bytes; alpha is scaled to 0..1, so 255 gives 1.0 and 51
	 * gives 0.2.
	 */
	public SwfColor readColorAlpha(final BitReader data,
			RenderState state) {
		// rgba value
		data.alignToByte();
		short r = data.nextUnsignedByte();
		short g = data.nextUnsignedByte();
		short b = data.nextUnsignedByte();
		double a = data.nextUnsignedByte() / 255.0;
		return new SwfColor(r, g, b, a);
	}

	/**
	 * Reads only red, green and blue bytes; the alpha is whatever the three-argument SwfColor
	 * constructor sets.
	 */
	public SwfColor readColorRgb(final BitReader data, RenderState state) {
		// rgb value
		data.alignToByte();
		short r = data.nextUnsignedByte();
		short g = data.nextUnsignedByte();
		short b = data.nextUnsignedByte();
		return new SwfColor(r, g, b);
	}

	/**
	 * Reads shape records without style arrays. The two 4-bit widths go into state before the
	 * edges, because style change records read their indices with them.
	 */
	public SwfShapeData readStyleRecord(final BitReader data,
			RenderState state) {
		data.alignToByte();
		int numFillBits = (int) data.readBits(4);
		int numLineBits = (int) data.readBits(4);
		state.fillBits = (byte) numFillBits;
		state.lineBits = (byte) numLineBits;
		ShapeRecord[] entries = readEdgeRecords(data, state);
		data.alignToByte();
		return new SwfShapeData(
				// R Shape Records
				(byte) numFillBits,
				(byte) numLineBits,
				entries// edges
				);
	}

	public short readLanguageCode(final BitReader data, RenderState state) {
		data.alignToByte();
		return data.nextUnsignedByte();
	}

	/**
	 * A count byte of 0xff means the real count follows as an unsigned 16-bit value, up to 65535.
	 */
	public SwfFillOption[] readMorphFillStyles(final BitReader data,
			RenderState state) {
		data.alignToByte();
		int count = data.nextUnsignedByte();
		if (count == 0xff) {
			count = data.readUnsignedShort();
		}
		SwfFillOption[] fillStyles = new SwfFillOption[count];
		for (int i = 0; i < count; i++) {
			fillStyles[i] = readMorphFillStyle(data, state);
		}
		return fillStyles;
	}

	/**
	 * The type byte selects a solid fill (start and end RGBA colors), a linear or radial gradient
	 * (two matrices and start/end stops) or a bitmap (an id and two matrices). All four bitmap
	 * codes map to BitmapFill, and any other code throws.
	 */
	private SwfFillOption readMorphFillStyle(final BitReader data,
			RenderState state) {
		data.alignToByte();
		SwfFillOption entry;
		short fillStyleType = data.nextUnsignedByte();
		switch (fillStyleType) {
		case 0x00: {
			// solid fill
			SwfColor startColor = readColorAlpha(data, state);
			SwfColor endColor = readColorAlpha(data, state);
			entry = SwfFillOption.createSolid(
					FillType.SolidFill, // type
					startColor, // startedColor
					endColor// endColor
					);
			break;
		}
		case 0x10: {
			// linear gradient fill
			SwfMatrix startGradientMatrix = readMatrix(data,
					state);
			SwfMatrix endGradientMatrix = readMatrix(data,
					state);
			SwfGradientStop[] gradients = readGradientStops(data, state);
			entry = SwfFillOption.createGradient(
					FillType.LinearGradientFill, // type
					startGradientMatrix, // startGradientMatrix
					endGradientMatrix, // endGradientMatrix
					gradients// gradients
					);
			break;
		}
		case 0x12: {
			// radial gradient fill
			SwfMatrix startGradientMatrix = readMatrix(data,
					state);
			SwfMatrix endGradientMatrix = readMatrix(data,
					state);
			SwfGradientStop[] gradients = readGradientStops(data, state);
			entry = SwfFillOption.createGradient(
					FillType.RadialGradientFill, // type
					startGradientMatrix, // startGradientMatrix
					endGradientMatrix, // endGradientMatrix
					gradients// gradients
					);
			break;
		}
		case 0x40:
		case 0x41:
		case 0x42:
		case 0x43: {
			// bit map fill
			int bitmapId = data.readUnsignedShort();
			SwfMatrix startBitmapMatrix = readMatrix(data,
					state);
			SwfMatrix endBitmapMatrix = readMatrix(data,
					state);
			entry = SwfFillOption.createBitmap(
					FillType.BitmapFill, // type
					bitmapId, // bitmapId
					startBitmapMatrix, // startBitmapMatrix
					endBitmapMatrix// endBitmapMatrix
					);
			break;
		}
		default:
			throw new RuntimeException("Unknown fillStyleType: "
					+ fillStyleType);
		}
		return entry;
	}

	/**
	 * A count byte is followed by that many stops.
	 */
	private SwfGradientStop[] readGradientStops(final BitReader data,
			RenderState state) {
		data.alignToByte();
		short numGradients = data.nextUnsignedByte();
		SwfGradientStop[] gradients = new SwfGradientStop[numGradients];
		for (int i = 0; i < numGradients; i++) {
			gradients[i] = readGradientStop(data, state);
		}
		return gradients;
	}

	/**
	 * Each stop holds the start ratio and color, then the end ratio and color.
	 */
	private SwfGradientStop readGradientStop(final BitReader data,
			RenderState state) {
		data.alignToByte();
		short startGradientRatio = data.nextUnsignedByte();
		SwfColor startGradientColor = readColorAlpha(data, state);
		short endGradientRatio = data.nextUnsignedByte();
		SwfColor endGradientColor = readColorAlpha(data, state);
		return new SwfGradientStop(startGradientRatio, endGradientRatio,
				startGradientColor, endGradientColor);
	}

	/**
	 * Uses the same 0xff count extension as the morph fill styles. Entries are read only when the
	 * tag type is 46; otherwise the method returns null after reading the count.
	 */
	public SwfColorRange[] readMorphLineStyles(final BitReader data,
			RenderState state) {
		data.alignToByte();
		int count = data.nextUnsignedByte();
		if (count == 0xff) {
			count = data.readUnsignedShort();
		}
		SwfColorRange[] colorRanges = null;
		// tag type 46
		if (state.tagType == 46) {
			colorRanges = new SwfColorRange[count];
			for (int i = 0; i < count; i++) {
				colorRanges[i] = readMorphLineStyle(data, state);
			}
		}
		return colorRanges;
	}

	/**
	 * Start and end widths come first, then start and end RGBA colors.
	 */
	private SwfColorRange readMorphLineStyle(final BitReader data,
			RenderState state) {
		data.alignToByte();
		int startLineWidth = data.readUnsignedShort();
		int endLineWidth = data.readUnsignedShort();
		SwfColor startLineColor = readColorAlpha(data, state);
		SwfColor endLineColor = readColorAlpha(data, state);
		return new SwfColorRange(startLineWidth, endLineWidth, startLineColor,
				endLineColor);
	}

	/**
	 * Reads fill styles, line styles, the two index widths and then the edge records. The widths
	 * are stored in state before the edges, because style change records depend on them.
	 */
	public SwfShape readShape(final BitReader data, RenderState state) {
		data.alignToByte();
		// R Fill Styles
		SwfFillStyle[] fillStyles = readFillStyles(data, state);
		// R Line Styles
		SwfLineStyle[] lineStyles = readLineStyles(data, state);
		// R Shape Records
		byte numFillBits = (byte) data.readBits(4);
		byte numLineBits = (byte) data.readBits(4);
		state.fillBits = numFillBits;
		state.lineBits = numLineBits;
		ShapeRecord[] entries = readEdgeRecords(data, state);
		data.alignToByte();
		return new SwfShape(
				// R Shape Records
				fillStyles, // fillStyles
				lineStyles, // lineStyles
				numFillBits,
				numLineBits,
				entries// edges
				);
	}

	/**
	 * Reads edge records until six zero bits appear. The first bit tells an edge from a style
	 * change, and for edges the second bit tells straight from curved. The bits are only peeked,
	 * so each record reader skips its own type bits.
	 */
	private ShapeRecord[] readEdgeRecords(final BitReader data,
			RenderState state) {
		data.alignToByte();
		List<ShapeRecord> entries = new ArrayList<ShapeRecord>();
		ShapeRecord entry;
		while (true) {
			// Examples: 110000 (0x30) is a straight edge, 100000 (0x20) a curved edge, and 000001
			// a style change with only the move flag set.
			byte requestedBits = (byte) data.peekBits(6);
			if (requestedBits == 0) {
				break;
			}
			if ((requestedBits & 0x20) != 0) {
				if ((requestedBits & 0x10) != 0) {
					entry = readStraightEdge(data, state);
				} else {
					entry = readCurvedEdge(data, state);
				}
			} else {
				entry = readStyleChangeEdge(data, state);
			}
			entries.add(entry);
		}
		// end flag
		data.bitPos += 6;
		data.alignToByte();
		return entries.toArray(new ShapeRecord[entries.size()]);
	}

	/**
	 * Skips the type bit and reads five flags. Move deltas use their own 5-bit width, while style
	 * indices use the widths in state; a new-style block replaces those widths for the records
	 * that follow.
	 */
	private ShapeRecord readStyleChangeEdge(final BitReader data,
			RenderState state) {
		// style change record
		data.bitPos++;
		boolean hasNewStyle = data.readBit();
		boolean hasLineStyle = data.readBit();
		boolean hasFillStyle1 = data.readBit();
		boolean hasFillStyle0 = data.readBit();
		boolean hasMove = data.readBit();
		int moveX = 0, moveY = 0;
		if (hasMove) {
			int numMoveBits = (int) data.readBits(5);
			moveX = (int) data.readSignedBits(numMoveBits);
			moveY = (int) data.readSignedBits(numMoveBits);
		}
		// An index whose flag is clear is stored as 0.
		int fillStyle0 = 0;
		if (hasFillStyle0) {
			fillStyle0 = (int) data.readBits(state.fillBits);
		}
		int fillStyle1 = 0;
		if (hasFillStyle1) {
			fillStyle1 = (int) data.readBits(state.fillBits);
		}
		int lineStyle = 0;
		if (hasLineStyle) {
			lineStyle = (int) data.readBits(state.lineBits);
		}
		SwfFillStyle[] fillStyles = null;
		SwfLineStyle[] lineStyles = null;
		// readFillStyles realigns to a byte itself before the new arrays are read.
		if (hasNewStyle) {
			fillStyles = readFillStyles(data, state);
			lineStyles = readLineStyles(data, state);
			state.fillBits = (byte) data.readBits(4);
			state.lineBits = (byte) data.readBits(4);
		}

		return new StyleRecord(
				// R StyleChangeRecord
				hasLineStyle, // hasLineStyle
				hasFillStyle0, // hasFillStyle0
				hasFillStyle1, // hasFillStyle1
				hasMove, // hasMove
				moveX, // MoveDeltaX
				moveY, // MoveDeltaY
				fillStyle0, // FillStyle0
				fillStyle1, // FillStyle1
				lineStyle, // LineStyle
				fillStyles, // fillStyles
				lineStyles// lineStyles
				);
	}

	/**
	 * Skips the two type bits. The stored width is offset by 2, so a stored 3 gives 5-bit deltas.
	 * A general line carries both deltas; otherwise one bit picks vertical (dy only) or horizontal
	 * (dx only).
	 */
	private ShapeRecord readStraightEdge(final BitReader data,
			RenderState state) {
		// straight edge record
		data.bitPos += 2;
		int numBits = (int) data.readBits(4) + 2;
		// General Line Flag
		boolean isGeneral = data.readBit();
		int deltaX, deltaY;
		boolean vertFlag = false;
		if (isGeneral) {
			deltaX = (int) data.readSignedBits(numBits);
			deltaY = (int) data.readSignedBits(numBits);
		} else {
			vertFlag = data.readBit();
			if (vertFlag) {
				deltaX = 0;
				deltaY = (int) data.readSignedBits(numBits);
			} else {
				deltaX = (int) data.readSignedBits(numBits);
				deltaY = 0;
			}
		}
		if (!isGeneral && vertFlag) {
			deltaX = 0;
		}
		if (!isGeneral && !vertFlag) {
			deltaY = 0;
		}
		return new LineRecord(deltaX, deltaY);
	}

	/**
	 * Uses the same width rule as straight edges and reads the control deltas before the anchor
	 * deltas.
	 */
	private ShapeRecord readCurvedEdge(final BitReader data,
			RenderState state) {
		// curved edge record
		data.bitPos += 2;
		int numBits = (int) data.readBits(4) + 2;
		int controlDeltaX = (int) data.readSignedBits(numBits);
		int controlDeltaY = (int) data.readSignedBits(numBits);
		int anchorDeltaX = (int) data.readSignedBits(numBits);
		int anchorDeltaY = (int) data.readSignedBits(numBits);
		return new CurveRecord(controlDeltaX, controlDeltaY, anchorDeltaX,
				anchorDeltaY);
	}

	/**
	 * A zero count returns the shared SwfFillStyle.EMPTY instead of a new array.
	 */
	public SwfFillStyle[] readFillStyles(final BitReader data,
			RenderState state) {
		// fillstylearray
		data.alignToByte();
		int count = data.nextUnsignedByte();
		// the extended count is not read for tag type 2
		if ((count == 0xff) && (state.tagType != 2)) {
			count = data.readUnsignedShort();
		}
		if (count == 0) {
			return SwfFillStyle.EMPTY;
		}
		SwfFillStyle[] fillStyles = new SwfFillStyle[count];
		for (int i = 0; i < count; i++) {
			fillStyles[i] = readShapeFillStyle(data, state);
		}
		return fillStyles;
	}

	/**
	 * Only the fields used by the chosen type are filled: color for solid fills, matrix and
	 * gradient list for gradients, id and matrix for bitmaps; bitmapId stays -1 for the others.
	 */
	private SwfFillStyle readShapeFillStyle(final BitReader data,
			RenderState state) {
		// fillstyle
		FillType type;
		SwfColor color = null;
		SwfGradientRecord[] gradients = null;
		int bitmapId = -1;
		SwfMatrix matrix = null;

		data.alignToByte();
		short fillStyleType = data.nextUnsignedByte();

		switch (fillStyleType) {
		case 0x00:
			type = FillType.SolidFill;
			// tag type 32 stores colors with alpha
			color = state.tagType == 32 ? readColorAlpha(
					data, state) : readColorRgb(data, state);
			break;
		case 0x10:
			type = FillType.LinearGradientFill;
			matrix = readMatrix(data, state);
			gradients = readGradientList(data, state);
			break;
		case 0x12:
			type = FillType.RadialGradientFill;
			matrix = readMatrix(data, state);
			gradients = readGradientList(data, state);
			break;
		case 0x13:
			// FOCALGRADIENT
			// TODO: not supported yet.
			throw new RuntimeException("unsupproted fillStyleType: "
					+ fillStyleType);
		case 0x40:
		case 0x41:
		case 0x42:
		case 0x43:
			type = FillType.BitmapFill;
			bitmapId = data.readUnsignedShort();
			matrix = readMatrix(data, state);
			break;
		default:
			throw new RuntimeException("unsupproted fillStyleType: "
					+ fillStyleType);
		}
		return new SwfFillStyle(type, color, gradients, bitmapId, matrix);
	}

	/**
	 * The upper 4 bits of the byte are skipped and the lower 4 give the count, so at most 15
	 * records are read.
	 */
	private SwfGradientRecord[] readGradientList(final BitReader data,
			RenderState state) {
		data.alignToByte();
		data.bitPos += 4;
		int ngrad = (int) data.readBits(4);
		SwfGradientRecord[] records = new SwfGradientRecord[ngrad];
		for (int i = 0; i < ngrad; i++) {
			records[i] = readGradientEntry(data, state);
		}
		data.alignToByte();
		return records;
	}

	/**
	 * A ratio byte followed by a color, which is RGBA only when the tag type is 32.
	 */
	private SwfGradientRecord readGradientEntry(final BitReader data,
			RenderState state) {
		data.alignToByte();
		short ratio = data.nextUnsignedByte();
		SwfColor color = state.tagType != 32 ? readColorRgb(
				data, state) : readColorAlpha(data, state);
		return new SwfGradientRecord(color, ratio);
	}

	/**
	 * The 0xff count extension applies for every tag type here, unlike in readFillStyles; a zero
	 * count returns SwfLineStyle.EMPTY.
	 */
	public SwfLineStyle[] readLineStyles(final BitReader data,
			RenderState state) {
		// linestylearray
		data.alignToByte();
		int count = data.nextUnsignedByte();
		if (count == 0xff) {
			count = data.readUnsignedShort();
		}
		SwfLineStyle[] lineStyles = new SwfLineStyle[count];
		for (int i = 0; i < count; i++) {
			lineStyles[i] = readLineStyle(data, state);
		}
		if (count == 0) {
			return SwfLineStyle.EMPTY;
		}
		return lineStyles;
	}

	/**
	 * Every line style becomes a solid line with the given width and color.
	 */
	private SwfLineStyle readLineStyle(final BitReader data,
			RenderState state) {
		data.alignToByte();
		int width = data.readUnsignedShort();
		SwfColor color = state.tagType != 32 ? readColorRgb(
				data, state) : readColorAlpha(data, state);
		return new SwfLineStyle(LineType.SolidLine, color, width);
	}

	/**
	 * Skips the end flag and 3 reserved bits, then four flags decide which fields follow, in the
	 * order font id, color, x offset, y offset, text height. Glyph entries use state.glyphBits and
	 * state.advanceBits, which must hold the right widths before the call.
	 */
	public SwfTextRecord readTextRecord(final BitReader data,
			RenderState state) {
		// textrecord
		data.alignToByte();
		// R End Flag 1bit (not checked)
		data.readBit();
		// skip reserved
		data.bitPos += 3;
		boolean hasFont = data.readBit();
		boolean hasColor = data.readBit();
		boolean hasYOffset = data.readBit();
		boolean hasXOffset = data.readBit();
		data.alignToByte();
		Integer fontId = hasFont ? data.readUnsignedShort() : null;
		// tag type 33 stores colors with alpha
		SwfColor color = hasColor ? state.tagType != 33 ? readColorRgb(
				data, state) : readColorAlpha(data, state)
				: null;
		Integer xOffset = hasXOffset ? data.readSigned(2) : null;
		Integer yOffset = hasYOffset ? data.readSigned(2) : null;
		// Text height depends on the font flag; it has no flag of its own.
		Integer textHeight = hasFont ? data.readUnsignedShort() : null;
		final short glyphCount = data.nextUnsignedByte();
		SwfGlyphEntry[] glyphEntries = new SwfGlyphEntry[glyphCount];
		for (int i = 0; i < glyphCount; i++) {
			glyphEntries[i] = readGlyphEntry(data, state);
		}
		data.alignToByte();
		return new SwfTextRecord(fontId, color, xOffset, yOffset, textHeight,
				glyphCount, glyphEntries);
	}

	/**
	 * Glyph entries are bit-packed with no realign, so the next entry starts right after this one.
	 */
	private SwfGlyphEntry readGlyphEntry(final BitReader data,
			RenderState state) {
		// glyph entry
		int index = (int) data.readBits(state.glyphBits);
		int advance = (int) data.readSignedBits(state.advanceBits);
		return new SwfGlyphEntry(advance, index);
	}

	/**
	 * Same layout as readColorTransform without the alpha terms; the alpha multiplier is fixed at
	 * 1.0 and the alpha add at 0.
	 */
	public SwfColorTransform readColorTransformNoAlpha(final BitReader data, RenderState state) {
		// f(c) = c * multTerms / 256 + addTerms
		data.alignToByte();
		boolean hasAdd = data.readBit();
		boolean hasMult = data.readBit();
		int nbits = (int) data.readBits(4);
		short rmult = 256, gmult = 256, bmult = 256;
		if (hasMult) {
			rmult = (short) data.readSignedBits(nbits);
			gmult = (short) data.readSignedBits(nbits);
			bmult = (short) data.readSignedBits(nbits);
		}
		short radd = 0, gadd = 0, badd = 0;
		if (hasAdd) {
			radd = (short) data.readSignedBits(nbits);
			gadd = (short) data.readSignedBits(nbits);
			badd = (short) data.readSignedBits(nbits);
		}
		data.alignToByte();
		return SwfColorTransform.create(rmult / 256f, gmult / 256f, bmult / 256f, 1.0f,
				radd, gadd, badd, (short) 0);
	}
}
