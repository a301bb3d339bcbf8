/*
 * Immutable pair of start and end colors with a start and an end width, stored as passed.
 */
package jp.b.a.swf;

public class SwfColorRange {
    public final SwfColor rangeStartColor;
    public final SwfColor rangeEndColor;
    public final int startWidth;
    public final int endWidth;

    public SwfColorRange(int startWidth, int endWidth, SwfColor rangeStartColor, SwfColor rangeEndColor) {
        this.rangeStartColor = rangeStartColor;
        this.rangeEndColor = rangeEndColor;
        this.startWidth = startWidth;
        this.endWidth = endWidth;
    }
}
