/*
 * Reads a signed 16-bit branch offset into an ActionBranch. It first sets state.needsOffsetFix to
 * true on the shared render state; the flag is never cleared here.
 */
package jp.b.a.e.parse;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.norvetra.action.Action;
import jp.norvetra.action.ActionBranch;

/**
 * ActionBranch 解析器。
 */
public class ShortValueAltParser implements OpParser {
    @Override
    public Action parse(int op, BitReader reader, RenderState state) {
        reader.alignToByte();
        state.needsOffsetFix = true;
        short branch = reader.readShort();
        return new ActionBranch(branch);
    }

}
