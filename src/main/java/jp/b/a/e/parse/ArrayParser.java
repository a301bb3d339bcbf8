/*
 * Decodes a list of tagged values into a PushValues action. parse calls readValue repeatedly until
 * the bytes consumed since the starting position reach state.actionLength. readValue reads one
 * unsigned type byte, then the payload that type selects, and each Value is converted before it is
 * added.
 */
package jp.b.a.e.parse;

import java.util.ArrayList;
import java.util.List;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.norvetra.action.Action;
import jp.norvetra.action.PushValues;
import jp.telravan.value.Value;

/**
 * ActionPushData 解析器。
 */
public class ArrayParser implements OpParser {

    @Override
    public Action parse(int op, BitReader reader, RenderState state) {
        reader.alignToByte();
        int start = reader.getBytePos();
        List<Value> items = new ArrayList<Value>();
        int read = 0;
        // The test is <, so an actionLength of 0 gives an empty list. A value that runs past the
        // length still ends the loop: if the first value consumes 3 bytes of a length of 3, read
        // becomes 3 and the loop stops.
        while (read < state.actionLength) {
            Value item = readValue(reader, state);
            item.convert();
            items.add(item);
            read = reader.getBytePos() - start;
        }
        return new PushValues(items);
    }

    private Value readValue(BitReader reader, RenderState state) {
        reader.alignToByte();
        short type = reader.nextUnsignedByte();
        Value value = null;
        // Types 4 and 8 both read an unsigned byte. Type 5 stores 1 or 0 from a nonzero test.
        // Types 2 and 3 store fixed strings without reading further, and any unlisted type throws.
        switch (type) {
        case 0x00:
            String str = state.owner.readString(reader, state);
            value = new Value().setString(str);
            break;
        case 0x02:
            value = new Value().setString("null");
            break;
        case 0x03:
            value = new Value().setString("undefined");
            break;
        case 0x04:
            value = new Value().setNumber(reader.nextUnsignedByte());
            break;
        case 0x05:
            value = new Value().setNumber(reader.nextByte() != 0 ? 1d : 0d);
            break;
        case 0x06:
            value = new Value().setNumber(reader.readDouble());
            break;
        case 0x07:
            value = new Value().setNumber(reader.readUnsigned(4));
            break;
        case 0x08:
            value = new Value().setNumber(reader.nextUnsignedByte());
            break;
        case 0x09:
            value = new Value().setNumber(reader.readUnsignedShort());
            break;
        case 0x01:
            value = new Value().setNumber(reader.readFloat());
            break;
        default:
            throw new RuntimeException("Unknown type: " + type);
        }
        return value;
    }

}
