/*
 * Parses a button tag with condition actions: reads the id, the track-as-menu bit, an action
 * offset, button records until a zero byte, then condition actions when the offset is non-zero.
 * The ButtonTag gets an empty plain action list, the condition actions, and Menu or Push tracking
 * from that bit.
 */
package jp.b.a.e.exec;

import java.util.ArrayList;
import java.util.List;

import jp.telravan.shape.ButtonTag;
import jp.telravan.parse.BitReader;
import jp.telravan.parse.ButtonRecord;
import jp.telravan.parse.RenderState;
import jp.b.a.swf.ButtonCondAction;
import jp.b.a.swf.ButtonTrackingMode;
import jp.norvetra.action.Action;

public class DefineButton2Tag implements TagHandler {
    @Override
    public void apply(BitReader bits, RenderState status) {
        bits.alignToByte();
        int id = bits.readUnsignedShort();
        // Moves past seven bits so readBit takes the last bit of the flags byte.
        bits.bitPos += 7;
        boolean trackAsMenu = bits.readBit();
        bits.alignToByte();
        int actionOffset = bits.readUnsignedShort();
        List<ButtonRecord> records = new ArrayList<ButtonRecord>();
        while (bits.readIntLE(1) != 0) {
            records.add(status.owner.readButtonRecord(bits, status));
        }
        bits.skipBytes(1);
        List<ButtonCondAction> actions = new ArrayList<ButtonCondAction>();
        if (actionOffset != 0) {
            while (true) {
                // A zero size marks the last entry, but that entry is still read before the loop
                // ends.
                boolean more = bits.readIntLE(2) != 0;
                actions.add(status.owner.readButtonCondAction(bits, status));
                if (!more)
                    break;
            }
        }
        bits.alignToByte();

        status.addEntry(new ButtonTag(id, records
                .toArray(new ButtonRecord[records.size()]), new Action[0],
                actions.toArray(new ButtonCondAction[actions.size()]),
                trackAsMenu ? ButtonTrackingMode.Menu : ButtonTrackingMode.Push));
    }
}
