/*
 * Reads one string through state.owner.readString after aligning the reader and wraps it in a
 * SetTargetLiteral action as the path.
 */
package jp.b.a.e.parse;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.norvetra.action.Action;
import jp.norvetra.action.SetTargetLiteral;

public class StringRefParser implements OpParser {

    @Override
    public Action parse(int op, BitReader reader, RenderState state) {
        reader.alignToByte();
        String path = state.owner.readString(reader, state);
        return new SetTargetLiteral(path);
    }

}
