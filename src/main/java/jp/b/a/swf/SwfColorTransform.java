/*
 * Immutable color transform made of per-channel multipliers and additive offsets, also laid out as
 * a 20-value 4x5 color matrix. Instances come from create, which returns the shared IDENTITY
 * whenever all values are neutral. The uniColorTransform flag therefore marks identity and lets
 * concat skip work. concat composes two transforms so that the other is applied first and this one
 * second.
 */
package jp.b.a.swf;

public class SwfColorTransform {
    public static final SwfColorTransform IDENTITY =
        new SwfColorTransform(1, 1, 1, 1, (short) 0, (short) 0, (short) 0, (short) 0, true);

    public final float multiplyRed;
    public final float multiplyGreen;
    public final float multiplyBlue;
    public final float multiplyAlpha;
    public final short addRed;
    public final short addGreen;
    public final short addBlue;
    public final short addAlpha;
    /**
     * True only for IDENTITY: the constructor is private, and create passes false for every
     * non-neutral transform.
     */
    public final boolean uniColorTransform;

    /**
     * Each row multiplies its own channel and adds that channel's offset in the last column, with
     * zeros elsewhere, so channels never mix.
     */
    public final float[] matrix;

    private SwfColorTransform(float multiplyRed, float multiplyGreen, float multiplyBlue, float multiplyAlpha, short addRed,
                              short addGreen, short addBlue, short addAlpha, boolean uniColorTransform) {
        this.multiplyRed = multiplyRed;
        this.multiplyGreen = multiplyGreen;
        this.multiplyBlue = multiplyBlue;
        this.multiplyAlpha = multiplyAlpha;
        this.addRed = addRed;
        this.addGreen = addGreen;
        this.addBlue = addBlue;
        this.addAlpha = addAlpha;
        this.uniColorTransform = uniColorTransform;

        this.matrix = new float[] {multiplyRed, 0, 0, 0, addRed,
            0, multiplyGreen, 0, 0, addGreen,
            0, 0, multiplyBlue, 0, addBlue,
            0, 0, 0, multiplyAlpha, addAlpha};
    }

    public static SwfColorTransform create(float multiplyRed, float multiplyGreen, float multiplyBlue, float multiplyAlpha, short addRed,
                                           short addGreen, short addBlue, short addAlpha) {
        // Neutral values map to the shared IDENTITY, so callers can test uniColorTransform instead
        // of comparing every field.
        return (multiplyRed == 1 && multiplyGreen == 1 && multiplyBlue == 1 && multiplyAlpha == 1 && addRed == 0 && addGreen == 0
                && addBlue == 0 && addAlpha == 0) ? IDENTITY : new SwfColorTransform(multiplyRed, multiplyGreen, multiplyBlue,
                multiplyAlpha, addRed, addGreen, addBlue, addAlpha, false);
    }

    @Override
    public String toString() {
        return "SWFCxform [multiplyRed=" + multiplyRed + ", multiplyGreen=" + multiplyGreen + ", multiplyBlue=" + multiplyBlue
            + ", multiplyAlpha=" + multiplyAlpha + ", addRed=" + addRed + ", addGreen=" + addGreen + ", addBlue=" + addBlue
            + ", addAlpha=" + addAlpha + ", uniColorTransform=" + this.uniColorTransform + "]";
    }

    public SwfColorTransform concat(SwfColorTransform other) {
        // A null or identity argument changes nothing, so this instance is returned as is; an
        // identity this returns the other one.
        if (other == null || other.uniColorTransform) {
            return this;
        }

        // Example for red: this multiplies by 0.5 and adds 10, other multiplies by 2 and adds 20.
        // The result multiplies by 1.0 and adds 0.5*20+10 = 20, which is other applied first.
        // Offsets are truncated to short by the cast, and a neutral result comes back as IDENTITY.
        return this.uniColorTransform ? other : create(this.multiplyRed * other.multiplyRed,
                this.multiplyGreen * other.multiplyGreen, this.multiplyBlue * other.multiplyBlue, this.multiplyAlpha
                    * other.multiplyAlpha, (short) (this.multiplyRed * other.addRed + this.addRed), (short) (this.multiplyGreen
                    * other.addGreen + this.addGreen), (short) (this.multiplyBlue * other.addBlue + this.addBlue),
                (short) (this.multiplyAlpha * other.addAlpha + this.addAlpha));
    }
}
