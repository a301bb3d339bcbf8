/*
 * Immutable fill description, built only through three factories, one per fill kind. Each factory
 * sets its own group of fields and leaves the others null; bitmapId is -1 unless the bitmap
 * factory supplied it. The type argument is stored as given and is not matched against the factory
 * used.
 */
package jp.b.a.swf;

public class SwfFillOption {
    public final FillType type;
    public final SwfMatrix startMatrix;
    public final SwfMatrix endMatrix;
    public final SwfColor startColor;
    public final SwfColor endColor;

    public final SwfGradientStop[] stops;

    // Bitmap
    public final int bitmapId;
    public final SwfMatrix bitmapMatrix;
    /**
     * Supplied by the caller together with bitmapMatrix; nothing here computes it or checks it
     * against that matrix.
     */
    public final SwfMatrix bitmapInverseMatrix;

    private SwfFillOption(FillType type, SwfColor startColor, SwfColor endColor, SwfMatrix startMatrix, SwfMatrix endMatrix,
                          SwfGradientStop[] stops, int bitmapId, SwfMatrix bitmapMatrix, SwfMatrix bitmapInverseMatrix) {
        this.type = type;
        this.startMatrix = startMatrix;
        this.endMatrix = endMatrix;
        this.startColor = startColor;
        this.endColor = endColor;
        this.stops = stops;
        this.bitmapId = bitmapId;
        this.bitmapMatrix = bitmapMatrix;
        this.bitmapInverseMatrix = bitmapInverseMatrix;
    }

    public static SwfFillOption createSolid(FillType type, SwfColor startColor, SwfColor endColor) {
        // Solid fills carry a start and an end color and no matrices or stops.
        return new SwfFillOption(type, startColor, endColor, null, null, null, -1, null, null);
    }

    public static SwfFillOption createGradient(FillType type, SwfMatrix startMatrix, SwfMatrix endMatrix, SwfGradientStop[] stops) {
        // Gradient fills carry start and end matrices and the stop array, which is kept as passed,
        // not copied.
        return new SwfFillOption(type, null, null, startMatrix, endMatrix, stops, -1, null, null);
    }

    public static SwfFillOption createBitmap(FillType type, int bitmapId, SwfMatrix bitmapMatrix, SwfMatrix bitmapInverseMatrix) {
        return new SwfFillOption(type, null, null, null, null, null, bitmapId, bitmapMatrix, bitmapInverseMatrix);
    }
}
