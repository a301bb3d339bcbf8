/*
 * Reads a single unsigned byte skip count after aligning the reader and wraps it in a
 * WaitForFrame2 action; no frame index is read.
 */
package jp.b.a.e.parse;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.norvetra.action.Action;
import jp.norvetra.action.WaitForFrame2;

public class ShortOnlyParser implements OpParser {

    @Override
    public Action parse(int op, BitReader reader, RenderState state) {
        reader.alignToByte();
        short skipCount = reader.nextUnsignedByte();
        return new WaitForFrame2(skipCount);
    }

}
