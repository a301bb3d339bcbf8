/*
 * Immutable gradient segment that pairs a start and an end ratio with the color at each end.
 */
package jp.b.a.swf;

public class SwfGradientStop {
    public final SwfColor startColor;
    public final SwfColor endColor;
    public final short startRatio;
    public final short endRatio;

    public SwfGradientStop(short startRatio, short endRatio, SwfColor startColor, SwfColor endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.startRatio = startRatio;
        this.endRatio = endRatio;
    }
}
