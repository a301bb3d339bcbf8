/*
 * Parses an editable text field tag: after id and bounds it reads sixteen flag bits, two skipped,
 * then optional fields in fixed order (font id and size, colour, maximum length, layout), each
 * present only when its flag is set, and finally the variable name and, when flagged, the initial
 * text. Everything goes into one TextFieldTag.
 */
package jp.b.a.e.exec;

import jp.telravan.shape.TextFieldTag;
import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.b.a.swf.Bounds;
import jp.b.a.swf.SwfColor;

/**
 * 标签处理器。
 */
public class DefineEditTextTag implements TagHandler {
    @Override
    public void apply(BitReader bits, RenderState status) {
        bits.alignToByte();
        int id = bits.readUnsignedShort();
        Bounds bounds = status.owner.readRect(bits, status);
        boolean hasText = bits.readBit(); // 01
        boolean wordWrap = bits.readBit(); // 02
        boolean multiline = bits.readBit(); // 03
        boolean password = bits.readBit(); // 04
        boolean readOnly = bits.readBit(); // 05
        boolean hasTextColor = bits.readBit(); // 06
        boolean hasMaxLength = bits.readBit(); // 07
        boolean hasFont = bits.readBit(); // 08
        bits.bitPos++; // 09
        boolean autoSize = bits.readBit(); // 10
        boolean hasLayout = bits.readBit(); // 11
        // The stored bit is set for a field that cannot be selected, so it is inverted.
        boolean selectable = !bits.readBit(); // 12
        boolean border = bits.readBit(); // 13
        bits.bitPos++; // 14
        boolean html = bits.readBit(); // 15
        boolean useOutlines = bits.readBit();// 16
        // Realigns so the fields that follow are read from a byte boundary.
        bits.alignToByte();
        int fontId = 0;
        int fontSize = 0;
        if (hasFont) {
            fontId = bits.readUnsignedShort();
            fontSize = bits.readUnsignedShort();
        }
        // Stays null without its flag; the constructor call below substitutes SwfColor.BLACK.
        SwfColor textColor = null;
        if (hasTextColor) {
            textColor = status.owner.readColorAlpha(bits, status);
        }
        int maxLength = 0;
        if (hasMaxLength) {
            maxLength = bits.readUnsignedShort();
        }
        // Absent layout leaves align, margins, indent and leading at zero; only leading is read as
        // signed.
        short align = 0;
        int marginLeft = 0;
        int marginRight = 0;
        int indent = 0;
        short leading = 0;
        if (hasLayout) {
            align = bits.nextUnsignedByte();
            marginLeft = bits.readUnsignedShort();
            marginRight = bits.readUnsignedShort();
            indent = bits.readUnsignedShort();
            leading = bits.readShort();
        }
        String variableName = status.owner.readString(bits, status);
        // Without the text flag the initial text is the empty string, not null.
        String initialText = hasText ? status.owner.readString(bits, status) : "";
        bits.alignToByte();
        status.addEntry(new TextFieldTag(status, id, bounds, wordWrap,
                multiline, password, readOnly, autoSize, selectable, border,
                html, useOutlines, fontId, fontSize, !hasTextColor ? SwfColor.BLACK : textColor,
                        maxLength, align, marginLeft, marginRight, indent, leading,
                        variableName, initialText));
    }

}
