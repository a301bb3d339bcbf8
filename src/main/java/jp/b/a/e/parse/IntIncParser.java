/*
 * Produces an ActionGotoFrame whose index is the unsigned short read after aligning the reader,
 * plus one.
 */
package jp.b.a.e.parse;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.norvetra.action.Action;
import jp.norvetra.action.ActionGotoFrame;

/**
 * ActionGotoFrame 解析器。
 */
public class IntIncParser implements OpParser {

    @Override
    public Action parse(int op, BitReader reader, RenderState state) {
        reader.alignToByte();
        // The stored index is one greater than the value read: a read of 0 gives 1.
        int index = reader.readUnsignedShort() + 1;
        return new ActionGotoFrame(index);
    }

}
