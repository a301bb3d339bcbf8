/*
 * Serves every op that needs no field data by handing back a pre-built Action object, without
 * touching the reader or state. A single instance holds a map from op code to action, filled once
 * in the private constructor. parse is a plain lookup by op, so a given op yields the same Action
 * object on every call. An op missing from the map yields null. OpRegistry routes 42 ops here, and
 * each of them has an entry below.
 */
package jp.b.a.e.parse;

import android.util.SparseArray;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.norvetra.action.Action;
import jp.norvetra.action.ActionChr;
import jp.norvetra.action.ActionFsCommand2;
import jp.norvetra.action.ActionGetProperty;
import jp.norvetra.action.ActionGetTime;
import jp.norvetra.action.ActionGetVariable;
import jp.norvetra.action.ActionLess;
import jp.norvetra.action.ActionMultiply;
import jp.norvetra.action.ActionOrd;
import jp.norvetra.action.ActionTrueIfEqual;
import jp.norvetra.action.Add;
import jp.norvetra.action.CallFrame;
import jp.norvetra.action.CharFromCode;
import jp.norvetra.action.CreateClip;
import jp.norvetra.action.Divide;
import jp.norvetra.action.EndDrag;
import jp.norvetra.action.GetLength;
import jp.norvetra.action.RemoveSprite;
import jp.norvetra.action.GotoNextFrame;
import jp.norvetra.action.GotoPreviousFrame;
import jp.norvetra.action.LogicalAnd;
import jp.norvetra.action.ActionMBStringLength;
import jp.norvetra.action.ActionSubString;
import jp.norvetra.action.CharAt;
import jp.norvetra.action.StringAdd;
import jp.norvetra.action.Not;
import jp.norvetra.action.Or;
import jp.norvetra.action.Play;
import jp.norvetra.action.Pop;
import jp.norvetra.action.RandomNumber;
import jp.norvetra.action.SetProperty;
import jp.norvetra.action.SetTargetFromStack;
import jp.norvetra.action.SetVariable;
import jp.norvetra.action.StartDrag;
import jp.norvetra.action.Stop;
import jp.norvetra.action.StopSounds;
import jp.norvetra.action.StringLess;
import jp.norvetra.action.SubString;
import jp.norvetra.action.Subtract;
import jp.norvetra.action.ToInteger;
import jp.norvetra.action.StringEquals;
import jp.norvetra.action.Trace;
import jp.norvetra.action.ActionToggleQuality;

/**
 * 无参数 Action 解析器。
 */
public class ParserTable implements OpParser {

    /**
     * The only instance; the private constructor prevents others. OpRegistry registers this one
     * object for every no-field op.
     */
    public static final ParserTable INSTANCE = new ParserTable();

    /**
     * Holds ready-made Action objects keyed by op code, not parser objects, so parse can return an
     * entry directly.
     */
    private final SparseArray<Action> parsers = new SparseArray<Action>();

    /**
     * The order of the put calls does not matter because SparseArray keeps its keys sorted: 0x17
     * is added before 0x0A, yet lookups behave the same. Adding a new no-field op needs an entry
     * here and a matching registration in OpRegistry.
     */
    private ParserTable() {
        parsers.put(0x04, GotoNextFrame.INSTANCE);
        parsers.put(0x05, GotoPreviousFrame.INSTANCE);
        parsers.put(0x06, Play.INSTANCE);
        parsers.put(0x07, Stop.INSTANCE);
        parsers.put(0x08, ActionToggleQuality.INSTANCE);
        parsers.put(0x09, StopSounds.INSTANCE);

        parsers.put(0x17, Pop.INSTANCE);
        parsers.put(0x0A, Add.INSTANCE);
        parsers.put(0x0B, Subtract.INSTANCE);
        parsers.put(0x0C, ActionMultiply.INSTANCE);
        parsers.put(0x0D, Divide.INSTANCE);
        parsers.put(0x0E, ActionTrueIfEqual.INSTANCE);
        parsers.put(0x0F, ActionLess.INSTANCE);
        parsers.put(0x10, LogicalAnd.INSTANCE);
        parsers.put(0x11, Or.INSTANCE);
        parsers.put(0x12, Not.INSTANCE);
        parsers.put(0x13, StringEquals.INSTANCE);
        parsers.put(0x14, GetLength.INSTANCE);
        parsers.put(0x15, SubString.INSTANCE);
        parsers.put(0x18, ToInteger.INSTANCE);
        parsers.put(0x1C, ActionGetVariable.INSTANCE);
        parsers.put(0x1D, SetVariable.INSTANCE);
        parsers.put(0x20, SetTargetFromStack.INSTANCE);
        parsers.put(0x21, StringAdd.INSTANCE);
        parsers.put(0x22, ActionGetProperty.INSTANCE);
        parsers.put(0x23, SetProperty.INSTANCE);
        parsers.put(0x24, CreateClip.INSTANCE);
        parsers.put(0x25, RemoveSprite.INSTANCE);
        parsers.put(0x26, Trace.INSTANCE);
        parsers.put(0x27, StartDrag.INSTANCE);
        parsers.put(0x28, EndDrag.INSTANCE);
        parsers.put(0x29, StringLess.INSTANCE);
        parsers.put(0x30, RandomNumber.INSTANCE);
        parsers.put(0x31, ActionMBStringLength.INSTANCE);
        parsers.put(0x32, ActionOrd.INSTANCE);
        parsers.put(0x33, ActionChr.INSTANCE);
        parsers.put(0x34, ActionGetTime.INSTANCE);
        // 0x15 and 0x35 map to two different classes, SubString and ActionSubString. Likewise 0x14
        // and 0x31 map to GetLength and ActionMBStringLength. Changing one of each pair therefore
        // leaves the other untouched.
        parsers.put(0x35, ActionSubString.INSTANCE);
        parsers.put(0x36, CharAt.INSTANCE);
        parsers.put(0x37, CharFromCode.INSTANCE);

        // 0x9E is the only op at or above 0x80 in this map, so it is served here without reading
        // anything from the reader.
        parsers.put(0x9E, CallFrame.INSTANCE);

        parsers.put(0x2D, ActionFsCommand2.INSTANCE); // actionFsCommand2
    }

    /**
     * Returns the stored object itself rather than a new one, so any state kept on a returned
     * Action is shared by every occurrence of that op. An op not in the map gives null.
     */
    @Override
    public Action parse(int op, BitReader reader, RenderState state) {
        return parsers.get(op);
    }
}
