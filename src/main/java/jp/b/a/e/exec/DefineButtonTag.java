/*
 * Parses a button tag with one action list: reads the id, button records until a zero byte, then
 * the actions, and wraps them in a single ButtonCondAction whose only set transition is
 * overDownToOverUp, so keyRelease is true and tracking mode is null.
 */
package jp.b.a.e.exec;

import java.util.ArrayList;
import java.util.List;

import jp.telravan.Key;
import jp.telravan.shape.ButtonTag;
import jp.telravan.parse.BitReader;
import jp.telravan.parse.ButtonRecord;
import jp.telravan.parse.RenderState;
import jp.b.a.swf.ButtonCondAction;
import jp.norvetra.action.Action;

/**
 * 标签处理器。
 */
public class DefineButtonTag implements TagHandler {
    @Override
    public void apply(BitReader bits, RenderState status) {
        bits.alignToByte();
        final int id = bits.readUnsignedShort();

        List<ButtonRecord> records = new ArrayList<ButtonRecord>();
        while (bits.readIntLE(1) != 0) {
            records.add(status.owner.readButtonRecord(bits, status));
        }
        // Steps over the zero byte that ended the records, so readActions starts at the action
        // data.
        bits.skipBytes(1);

        List<Action> actions = status.owner.readActions(bits, status);
        Action[] buttonActions = actions.toArray(new Action[actions.size()]);

        // DefineButton's actions run on release (OverDownToOverUp)
        status.addEntry(new ButtonTag(id, records
                .toArray(new ButtonRecord[records.size()]), buttonActions,
                new ButtonCondAction[] { new ButtonCondAction(buttonActions,
                        false, false, false, false, false, true, false, false, false, Key.NULL) }, null));
    }
}
