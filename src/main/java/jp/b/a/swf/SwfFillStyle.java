/*
 * Immutable fill style record holding its kind, a color, gradient records, an integer identifier
 * and a transform, with a shared zero-length EMPTY array. The gradient array is stored as passed.
 */
package jp.b.a.swf;

import java.util.Arrays;

/**
 * SWF fill rendering styles.
 */
public final class SwfFillStyle {
    public static final SwfFillStyle[] EMPTY = {};

    public final FillType type;

    public final SwfColor color;

    public final SwfGradientRecord[] gradients;

    public final int identifier;

    public final SwfMatrix transform;

    public SwfFillStyle(FillType type, SwfColor color, SwfGradientRecord[] gradients, int identifier, SwfMatrix transform) {
        this.type = type;
        this.color = color;
        this.gradients = gradients;
        this.identifier = identifier;
        this.transform = transform;
    }

    @Override
    public String toString() {
        // Null fields are left out of the text; identifier is a primitive, so it is always
        // printed.
        return "SWFFillStyle [" + (this.type != null ? "type=" + this.type + ", " : "")
            + (this.color != null ? "color=" + this.color + ", " : "")
            + (this.gradients != null ? "gradients=" + Arrays.toString(this.gradients) + ", " : "") + "identifier="
            + this.identifier + ", " + (this.transform != null ? "transform=" + this.transform : "") + "]";
    }
}
