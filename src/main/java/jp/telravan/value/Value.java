/*
 * Holds one script value that is text, a number or both, and converts between them lazily, caching
 * the result. The type records which side is current: STRING or NUMBER means only that side holds,
 * VARIANT means buffer and number agree, and UNSET means nothing was set. asCharSequence turns a
 * number into text and toNumber parses text into a number. Each then moves to VARIANT so the
 * conversion runs once.
 */
package jp.telravan.value;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import jp.b.a.render.RenderContext;

/**
 * 文字列または数値を保持するクラスです。
 * <ul>
 * <li>時間の掛かる文字列変換処理を行うのは、文字列に変換が必要になった場合のみ。</li>
 * <li>文字列は変更可能で余計な中間ヒープを作らない</li>
 * </ul>
 */
public class Value {
    private enum ValueType {
        UNSET, STRING, NUMBER, VARIANT
    }

    private ValueType type = ValueType.UNSET;
    private StringBuilder buffer = new StringBuilder(64);
    private double number = Double.NaN;
    private DecimalFormat format;

    @Override
    public String toString() {
        return this.asCharSequence().toString();
    }

    /**
     * 文字列の値に変換し、値を変更します。
     *
     * @param newValue 新しい値
     * @return 自身への参照
     */
    public Value setString(String newValue) {
        type = ValueType.STRING;
        buffer.delete(0, buffer.length());
        buffer.append(newValue);
        return this;
    }

    /**
     * The buffer is left stale here; the NUMBER type makes asCharSequence rebuild it before any
     * text is read.
     */
    public Value setNumber(double newValue) {
        type = ValueType.NUMBER;
        number = newValue;
        return this;
    }

    public Value copyFrom(Value other) {
        type = other.type;
        buffer.delete(0, buffer.length());
        buffer.append(other.buffer);
        number = other.number;
        return this;
    }

    void append(CharSequence another) {
        switch (type) {
            case UNSET:
                // Appending needs a base value, and UNSET means setString, setNumber and copyFrom
                // have never run.
                throw new RuntimeException("Logic error!");
            case STRING:
                buffer.append(another);
                break;
            case NUMBER:
                // The number is rendered into the buffer first so the appended text follows its
                // digits; 3 then "px" gives "3px".
                asCharSequence();
                buffer.append(another);
                type = ValueType.STRING;
                break;
            case VARIANT:
                buffer.append(another);
                // The cached number no longer matches the longer text, so it is cleared and the
                // type drops back to STRING.
                number = Double.NaN;
                type = ValueType.STRING;
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
    }

    CharSequence asCharSequence() {
        if (type == ValueType.NUMBER) {
            buffer.delete(0, buffer.length());
            if (format == null) {
                // Locale.ROOT keeps '.' as the decimal point on every device, and the pattern
                // always prints at least one fraction digit and at most twenty.
                format = new DecimalFormat("0.0###################", DecimalFormatSymbols.getInstance(Locale.ROOT));
            }
            buffer.append(format.format(number));
            int length = buffer.length();
            // A trailing ".0" is stripped so that whole numbers read like integers: 5.0 formats as
            // "5.0" and becomes "5", while 2.5 stays "2.5".
            if (length >= 2
                    && buffer.charAt(length - 2) == '.'
                    && buffer.charAt(length - 1) == '0') {
                buffer.delete(length - 2, length);
            }
            type = ValueType.VARIANT;
        }
        return buffer;
    }

    public String toText(RenderContext context) {
        return asCharSequence().toString();
    }

    public double toNumber() {
        if (type == ValueType.STRING) {
            try {
                number = Double.parseDouble(buffer.toString());
            }
            catch (NumberFormatException e) {
                // Text that doesn't parse counts as 0, so "abc" becomes 0.0 and then stays cached
                // under VARIANT.
                number = 0;
            }
            type = ValueType.VARIANT;
        }
        return number;
    }

    /**
     * Fills in both sides: a NUMBER gains its text, a STRING gets parsed, and an UNSET value
     * passes through both calls unchanged.
     */
    public void convert() {
        if (type != ValueType.VARIANT)
            asCharSequence();
        if (type != ValueType.VARIANT)
            toNumber();
    }
}
