/*
 * Reads an unsigned short frame index and then an unsigned byte skip count, in that order, and
 * wraps both in a WaitForFrame action.
 */
package jp.b.a.e.parse;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.norvetra.action.Action;
import jp.norvetra.action.WaitForFrame;

/**
 * ActionWaitForFrame 解析器。
 */
public class IntShortParser implements OpParser {

    @Override
    public Action parse(int op, BitReader reader, RenderState state) {
        reader.alignToByte();
        int index = reader.readUnsignedShort();
        short skipCount = reader.nextUnsignedByte();
        return new WaitForFrame(index, skipCount);
    }
}
