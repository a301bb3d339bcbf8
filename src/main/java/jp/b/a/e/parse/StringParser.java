/*
 * Reads one string through state.owner.readString after aligning the reader and builds an
 * ActionGoToLabel with it as the name.
 */
package jp.b.a.e.parse;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.norvetra.action.Action;
import jp.norvetra.action.ActionGoToLabel;

public class StringParser implements OpParser {

    @Override
    public Action parse(int op, BitReader reader, RenderState state) {
        reader.alignToByte();
        String name = state.owner.readString(reader, state);
        return new ActionGoToLabel(name);
    }

}
