package jp.b.a.e.exec;

import java.util.ArrayList;
import java.util.List;

import jp.telravan.shape.ButtonTag;
import jp.telravan.parse.BitReader;
import jp.telravan.parse.ButtonRecord;
import jp.telravan.parse.RenderState;
import jp.b.a.swf.ButtonCondAction;
import jp.norvetra.swf.script.action.Action;

/**
 * 标签处理器。
 */
public class ShapeOp implements TagHandler {
    @Override
    public void apply(BitReader bits, RenderState status) {
        bits.alignToByte();
        final int id = bits.readUnsignedShort();

        List<ButtonRecord> records = new ArrayList<ButtonRecord>();
        while (bits.readIntLE(1) != 0) {
            records.add(status.owner.readButtonRecord(bits, status));
        }
        bits.skipBytes(1);

        List<Action> actions = new ArrayList<Action>();
        while (bits.readIntLE(1) != 0) {
            actions.add(status.owner.readAction(bits, status));
        }
        bits.skipBytes(1);

        status.addEntry(new ButtonTag(id, records
                .toArray(new ButtonRecord[records.size()]), actions
                .toArray(new Action[actions.size()]),
                new ButtonCondAction[0], null));
    }
}
