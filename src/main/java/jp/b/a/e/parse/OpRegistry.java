/*
 * Maps action op codes to the OpParser that decodes them, through one instance built eagerly.
 * Every op registered with ParserTable.INSTANCE is looked up again in that table's own map. Ops
 * that read fields from the reader each get a dedicated parser object. Callers fetch a parser by
 * op through getParser.
 */
package jp.b.a.e.parse;

import android.util.SparseArray;

/**
 * Action 解析器注册表。
 */
public class OpRegistry {
	/**
	 * Keyed by op code and filled only in the constructor, so after construction the mapping never
	 * changes.
	 */
	private final SparseArray<OpParser> parsers = new SparseArray<OpParser>();

	/**
	 * Created during class initialization, so the table is complete before getInstance can hand it
	 * out.
	 */
	private static final OpRegistry INSTANCE = new OpRegistry();

	public static OpRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Every op routed to ParserTable.INSTANCE must also have an entry in ParserTable's own map, or
	 * its parse returns null. The two lists currently hold the same 42 ops.
	 */
	private OpRegistry() {
		parsers.put(0x04, ParserTable.INSTANCE); // actionNextFrame
		parsers.put(0x05, ParserTable.INSTANCE); // actionPrevFrame
		parsers.put(0x06, ParserTable.INSTANCE); // actionPlay
		parsers.put(0x07, ParserTable.INSTANCE); // actionStop
		parsers.put(0x08, ParserTable.INSTANCE); // actionToggleQuality
		parsers.put(0x09, ParserTable.INSTANCE); // actionStopSound
		parsers.put(0x0A, ParserTable.INSTANCE); // actionAdd
		parsers.put(0x0B, ParserTable.INSTANCE); // actionSubtract
		parsers.put(0x0C, ParserTable.INSTANCE); // actionMultiply
		parsers.put(0x0D, ParserTable.INSTANCE); // actionDivide
		parsers.put(0x0E, ParserTable.INSTANCE); // actionEqual
		parsers.put(0x0F, ParserTable.INSTANCE); // actionLess
		parsers.put(0x10, ParserTable.INSTANCE); // actionAnd
		parsers.put(0x11, ParserTable.INSTANCE); // actionOr
		parsers.put(0x12, ParserTable.INSTANCE); // actionNot
		parsers.put(0x13, ParserTable.INSTANCE); // actionStringEqual
		parsers.put(0x14, ParserTable.INSTANCE); // actionStringLength
		parsers.put(0x15, ParserTable.INSTANCE); // actionSubString
		parsers.put(0x17, ParserTable.INSTANCE); // actionPop
		parsers.put(0x18, ParserTable.INSTANCE); // actionToInteger
		parsers.put(0x1C, ParserTable.INSTANCE); // actionGetVariable
		parsers.put(0x1D, ParserTable.INSTANCE); // actionSetVariable
		parsers.put(0x20, ParserTable.INSTANCE); // actionSetTarget2
		parsers.put(0x21, ParserTable.INSTANCE); // actionStringConcat
		parsers.put(0x22, ParserTable.INSTANCE); // actionGetProperty
		parsers.put(0x23, ParserTable.INSTANCE); // actionSetProperty
		parsers.put(0x24, ParserTable.INSTANCE); // actionDuplicateClip
		parsers.put(0x25, ParserTable.INSTANCE); // actionRemoveClip
		parsers.put(0x26, ParserTable.INSTANCE); // actionTrace
		parsers.put(0x27, ParserTable.INSTANCE); // actionStartDrag
		parsers.put(0x28, ParserTable.INSTANCE); // actionEndDrag
		parsers.put(0x29, ParserTable.INSTANCE); // actionStringCompare
		parsers.put(0x30, ParserTable.INSTANCE); // actionRandomNumber
		parsers.put(0x31, ParserTable.INSTANCE); // actionMBStringLength
		parsers.put(0x32, ParserTable.INSTANCE); // actionOrd
		parsers.put(0x33, ParserTable.INSTANCE); // actionChr
		parsers.put(0x34, ParserTable.INSTANCE); // actionGetTimer
		parsers.put(0x35, ParserTable.INSTANCE); // actionMBSUbString
		parsers.put(0x36, ParserTable.INSTANCE); // actionMBOrd
		parsers.put(0x37, ParserTable.INSTANCE); // actionMBChr

		parsers.put(0x2D, ParserTable.INSTANCE); // actionFsCommand2

		// These ops read fields from the reader, so each gets its own parser instance.
		parsers.put(0x81, new IntIncParser()); // actionGotoFrame
		parsers.put(0x83, new StringPairParser()); // actionGetURL
		parsers.put(0x8A, new IntShortParser()); // actionWaitForFrame
		parsers.put(0x8B, new StringRefParser()); // actionSetTarget
		parsers.put(0x8C, new StringParser()); // actionGoToLabel

		parsers.put(0x96, new ArrayParser()); // actionPushData
		parsers.put(0x99, new ShortValueAltParser()); // actionBranch
		parsers.put(0x9D, new ShortValueParser()); // actionIf

		// 0x9E is the only op at or above 0x80 sent to the no-field table, so it must stay in
		// ParserTable's map.
		parsers.put(0x9E, ParserTable.INSTANCE); // actionCall
		parsers.put(0x9A, new FlagsMethodParser()); // actionGetURL2
		parsers.put(0x9F, new BoolPairIntParser()); // actionGotoFrame2
		parsers.put(0x8d, new ShortOnlyParser()); // actionWaitForFrame2
	}

	/**
	 * SparseArray.get returns null for a key that was never put, so an unregistered op gives null.
	 * Calling parse on that result without a check throws NullPointerException.
	 */
	public OpParser getParser(int op) {
		return parsers.get(op);
	}
}
