package jp.b.a.e.parse;

import java.util.ArrayList;
import java.util.List;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.norvetra.action.Action;
import jp.norvetra.action.PushValues;
import jp.telravan.value.Value2;

/**
 * ActionPushData 解析器。
 */
public class ArrayParser implements OpParser {

    @Override
    public Action parse(int op, BitReader reader, RenderState state) {
        reader.alignToByte();
        int start = reader.getBytePos();
        List<Value2> items = new ArrayList<Value2>();
        int read = 0;
        while (read < state.actionLength) {
            Value2 item = readValue(reader, state);
            item.convert();
            items.add(item);
            read = reader.getBytePos() - start;
        }
        return new PushValues(items);
    }

    private Value2 readValue(BitReader reader, RenderState state) {
        reader.alignToByte();
        short type = reader.nextUnsignedByte();
        Value2 value = null;
        switch (type) {
        case 0x00:
            String str = state.owner.readString(reader, state);
            value = new Value2().setString(str);
            break;
        case 0x02:
            value = new Value2().setString("null");
            break;
        case 0x03:
            value = new Value2().setString("undefined");
            break;
        case 0x04:
            value = new Value2().setNumber(reader.nextUnsignedByte());
            break;
        case 0x05:
            value = new Value2().setNumber(reader.nextByte() != 0 ? 1d : 0d);
            break;
        case 0x06:
            value = new Value2().setNumber(reader.readDouble());
            break;
        case 0x07:
            value = new Value2().setNumber(reader.readUnsigned(4));
            break;
        case 0x08:
            value = new Value2().setNumber(reader.nextUnsignedByte());
            break;
        case 0x09:
            value = new Value2().setNumber(reader.readUnsignedShort());
            break;
        case 0x01:
            value = new Value2().setNumber(reader.readFloat());
            break;
        default:
            throw new RuntimeException("Unknown type: " + type);
        }
        return value;
    }

}
