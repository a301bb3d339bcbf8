/*
 * Immutable RGB color with a fractional alpha, plus shared black, red and white constants, that
 * can be packed into an ARGB int.
 */
package jp.b.a.swf;

public class SwfColor {
    public static final SwfColor BLACK = new SwfColor((short) 0, (short) 0, (short) 0);
    public static final SwfColor RED = new SwfColor((short) 255, (short) 0, (short) 0);
    public static final SwfColor WHITE = new SwfColor((short) 255, (short) 255, (short) 255);

    public final short red;
    public final short green;
    public final short blue;
    /**
     * Alpha is a fraction from 0 to 1; the three-argument constructor sets it to 1, fully opaque.
     */
    public final double alpha;

    public SwfColor(short red, short green, short blue) {
        this(red, green, blue, 1);
    }

    public SwfColor(short red, short green, short blue, double alpha) {
        super();
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    @Override
    public String toString() {
        return "SWFColor [a=" + this.alpha + ", r=" + this.red + ", g=" + this.green + ", b=" + this.blue + "]";
    }

    public int toArgb() {
        // Alpha is scaled to 0–255 and shifted into the top byte. For example, alpha 0.5 rounds
        // 127.5 to 128, and opaque RED packs to 0xFFFF0000. Channels are ORed without masking, so
        // each must stay within 0–255.
        return (int) Math.round(this.alpha * 255) << 24 | this.red << 16 | this.green << 8 | this.blue;
    }
}
