/*
 * Immutable line style holding a kind, a color and an integer width, with a shared zero-length
 * EMPTY array.
 */
package jp.b.a.swf;

public class SwfLineStyle {
    public static final SwfLineStyle[] EMPTY = {};
    public final LineType lineType;
    public final SwfColor color;
    public final int width;

    public SwfLineStyle(LineType lineType, SwfColor color, int width) {
        this.lineType = lineType;
        this.color = color;
        this.width = width;
    }

    @Override
    public String toString() {
        // A null kind or color is left out of the text; the kind is printed under the label cmd.
        return "SWFLineStyle [" + (this.lineType != null ? "cmd=" + this.lineType + ", " : "")
            + (this.color != null ? "color=" + this.color + ", " : "") + "width=" + this.width + "]";
    }
}
