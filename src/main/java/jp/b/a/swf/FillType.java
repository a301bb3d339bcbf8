/*
 * Lists the fill kinds, each tagged with flags saying whether it is a solid color, a gradient or a
 * bitmap. Exactly one flag is true for each constant, and both gradient kinds answer isGradient.
 */
package jp.b.a.swf;

public enum FillType {
    SolidFill(true, false, false), LinearGradientFill(false, true, false), RadialGradientFill(false, true, false), BitmapFill(false,
                                                                                                                              false, true);

    private boolean solid;
    private boolean gradient;
    private boolean bitmap;

    private FillType(boolean solid, boolean gradient, boolean bitmap) {
        this.solid = solid;
        this.gradient = gradient;
        this.bitmap = bitmap;
    }

    public boolean isSolid() {
        return this.solid;
    }

    public boolean isGradient() {
        return this.gradient;
    }
}
