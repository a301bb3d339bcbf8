/*
 * Reads two strings through state.owner.readString in a fixed order, URL first and then target,
 * and builds an ActionGetUrl. Swapping the two reads would swap the fields.
 */
package jp.b.a.e.parse;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.norvetra.action.Action;
import jp.norvetra.action.ActionGetUrl;

/**
 * ActionGetURL 解析器。
 */
public class StringPairParser implements OpParser {

    @Override
    public Action parse(int op, BitReader reader, RenderState state) {
        reader.alignToByte();
        String url = state.owner.readString(reader, state);
        String target = state.owner.readString(reader, state);
        return new ActionGetUrl(url, target);
    }

}
