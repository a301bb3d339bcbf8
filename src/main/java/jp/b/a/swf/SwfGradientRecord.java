/*
 * Immutable gradient entry holding a start color and a ratio, with optional middle and end colors
 * and start and end scales.
 */
package jp.b.a.swf;

public class SwfGradientRecord {
    public final SwfColor startColor;
    public final short ratio;
    public final SwfColor middleColor;
    public final SwfColor endColor;
    public final double startScale;
    public final double endScale;

    public SwfGradientRecord(SwfColor startColor, short ratio) {
        // The short form leaves the middle and end colors null and both scales at 0.
        this(startColor, ratio, null, null, 0, 0);
    }

    public SwfGradientRecord(SwfColor startColor, short ratio, SwfColor middleColor, SwfColor endColor, double startScale,
                             double endScale) {
        this.startColor = startColor;
        this.ratio = ratio;
        this.middleColor = middleColor;
        this.endColor = endColor;
        this.startScale = startScale;
        this.endScale = endScale;
    }
}
