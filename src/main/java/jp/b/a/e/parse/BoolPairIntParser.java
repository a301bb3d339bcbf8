/*
 * Builds an ActionGotoFrame2 from one flag byte: after skipping six bits it reads two flags. Only
 * when the first flag is set does it read an unsigned short; otherwise the value is 0.
 */
package jp.b.a.e.parse;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.norvetra.action.Action;
import jp.norvetra.action.ActionGotoFrame2;

public class BoolPairIntParser implements OpParser {

    @Override
    public Action parse(int op, BitReader reader, RenderState state) {
        reader.alignToByte();
        reader.bitPos += 6;
        boolean loadVariables = reader.readBit();
        boolean playing = reader.readBit();
        int i;
        if (loadVariables) {
            i = reader.readUnsignedShort();
        } else {
            i = 0;
        }
        reader.alignToByte();
        return new ActionGotoFrame2(loadVariables, playing, i);
    }

}
