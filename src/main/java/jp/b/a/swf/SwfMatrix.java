/*
 * Immutable 2D affine transform kept as a row-major 3x3 array with rows (scaleX, rotate1,
 * translateX), (rotate0, scaleY, translateY) and (0, 0, 1). It offers composition, inversion, and
 * mapping of points and rectangles. create returns the shared IDENTITY for neutral values, so the
 * identity flag lets concat and transformXY take shortcuts. concat and invert both return through
 * create, and concat rounds translations to whole units. equals and hashCode use only the nine
 * stored values.
 */
package jp.b.a.swf;

import java.util.Arrays;

import jp.telravan.Point;

public class SwfMatrix {
    public static final SwfMatrix IDENTITY = new SwfMatrix(0, 0, 1, 1, 0, 0, true);

    private final float[] values = new float[9];

    /**
     * True only for IDENTITY, because the constructor is private and create sends neutral values
     * there and passes false otherwise.
     */
    public final boolean identity;

    /**
     * Arguments are not stored in their own order: rotate0 goes into the second row and rotate1
     * into the first.
     */
    private SwfMatrix(float rotate0, float rotate1, float scaleX, float scaleY, float translateX, float translateY, boolean identity) {
        this.values[0] = scaleX;
        this.values[1] = rotate1;
        this.values[2] = translateX;
        this.values[3] = rotate0;
        this.values[4] = scaleY;
        this.values[5] = translateY;
        this.values[6] = 0;
        this.values[7] = 0;
        this.values[8] = 1;

        this.identity = identity;
    }

    public static SwfMatrix create(float rotate0, float rotate1, float scaleX, float scaleY, float translateX, float translateY) {
        return rotate0 == 0 && rotate1 == 0 && scaleX == 1 && scaleY == 1 && translateX == 0 && translateY == 0 ? IDENTITY
            : new SwfMatrix(rotate0, rotate1, scaleX, scaleY, translateX, translateY, false);
    }

    public static SwfMatrix createTranslate(float translateX, float translateY) {
        return create(0, 0, 1, 1, translateX, translateY);
    }

    @Override
    public String toString() {
        return "SWFMatrix [rotate0=" + this.getRotate0() + ", rotate1=" + this.getRotate1() + ", scaleX=" + this.getScaleX()
            + ", scaleY=" + this.getScaleY() + ", translateX=" + this.getTranslateX() + ", translateY=" + this.getTranslateY() + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(this.values);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (this.getClass() != obj.getClass()) {
            return false;
        }

        SwfMatrix other = (SwfMatrix) obj;

        // Arrays.equals compares floats by bit pattern, so 0.0 and -0.0 differ while NaN equals
        // NaN.
        if (!Arrays.equals(this.values, other.values)) {
            return false;
        }

        return true;
    }

    public float getRotate0() {
        return this.values[3];
    }

    public float getRotate1() {
        return this.values[1];
    }

    public float getScaleX() {
        return this.values[0];
    }

    public float getScaleY() {
        return this.values[4];
    }

    public float getTranslateX() {
        return this.values[2];
    }

    public float getTranslateY() {
        return this.values[5];
    }

    public SwfMatrix concat(SwfMatrix other) {
        // Identity operands short-circuit: the non-identity matrix is returned without any
        // arithmetic.
        if (other == null || other.identity) {
            return this;
        }

        if (this.identity) {
            return other;
        }

        // This is the matrix product this × other, so other acts on a point first. Example: this
        // scales x by 2 and other translates x by 10, giving translateX = 2*10+0 = 20, so x maps
        // to 2x+20.
        double newScaleX = this.getScaleX() * other.getScaleX() + this.getRotate1() * other.getRotate0();

        double newRotate0 = this.getRotate0() * other.getScaleX() + this.getScaleY() * other.getRotate0();
        double newRotate1 = this.getScaleX() * other.getRotate1() + this.getRotate1() * other.getScaleY();
        double newScaleY = this.getRotate0() * other.getRotate1() + this.getScaleY() * other.getScaleY();
        // Only the translations are rounded to whole units; the four linear terms keep their
        // fractions.
        double newTranslateX = (float) Math.round(this.getScaleX() * other.getTranslateX() + this.getRotate1()
            * other.getTranslateY() + this.getTranslateX());
        double newTranslateY = (float) Math.round(this.getRotate0() * other.getTranslateX() + this.getScaleY()
            * other.getTranslateY() + this.getTranslateY());

        return create((float) newRotate0, (float) newRotate1, (float) newScaleX, (float) newScaleY, (float) newTranslateX,
                (float) newTranslateY);
    }

    public SwfMatrix invert() {
        // Determinant of the 2x2 linear part; when it is zero there is no inverse, and an
        // ArithmeticException is thrown.
        float detT = this.getScaleX() * this.getScaleY() - this.getRotate0() * this.getRotate1();

        if (detT == 0.0F) {
            throw new ArithmeticException("detT=0");
        }

        // Inverse of the 2x2 part plus the mapped-back translation. Example: scale 2 on both axes
        // with translateX 10 gives det 4, scale 0.5 and translateX (0 - 10*2)/4 = -5, so x maps to
        // 0.5x-5.
        float newScaleX = this.getScaleY() / detT;
        float newRotate0 = -this.getRotate0() / detT;
        float newRotate1 = -this.getRotate1() / detT;
        float newScaleY = this.getScaleX() / detT;
        float newTranslateX = (this.getRotate1() * this.getTranslateY() - this.getTranslateX() * this.getScaleY()) / detT;
        float newTranslateY = (this.getRotate0() * this.getTranslateX() - this.getTranslateY() * this.getScaleX()) / detT;

        return create(newRotate0, newRotate1, newScaleX, newScaleY, newTranslateX, newTranslateY);
    }

    /**
     * @return the values
     */
    public float[] getValues() {
        // Returns the backing array itself, not a copy, so callers must treat it as read-only.
        return this.values;
    }

    public Point transformPoint(Point point) {
        // A null point yields null rather than an exception.
        return point == null ? null : transformXY(point.x, point.y);
    }

    public Point transformXY(float x, float y) {
        return this.identity ? new Point(x, y) : new Point((float) (this.getScaleX() * x + this.getRotate1() * y + this.getTranslateX()),
                (float) (this.getRotate0() * x + this.getScaleY() * y + this.getTranslateY()));
    }

    public Bounds transformRect(Bounds bounds) {
        return bounds == null ? null : transformBounds(bounds.xMin, bounds.yMin, bounds.xMax, bounds.yMax);
    }

    public Bounds transformBounds(int xMin, int yMin, int xMax, int yMax) {
        int w = xMax - xMin;
        int h = yMax - yMin;

        // Only the top-left corner is mapped; the other corners follow as r plus the mapped width
        // vector (w1, w2) and height vector (h1, h2).
        Point r = transformXY(xMin, yMin);
        float w1 = this.getScaleX() * w;
        float w2 = this.getRotate0() * w;
        float h1 = h * this.getRotate1();
        float h2 = this.getScaleY() * h;

        float xx0;
        float xx1;
        // The minimum x adds each negative component and the maximum adds each positive one. For
        // example, r.x = 5 with w1 = 30 and h1 = -10 spans 5-10 = -5 to 5+30 = 35.
        if (w1 >= 0) {
            if (h1 >= 0) {
                xx0 = r.x;
                xx1 = (float) Math.round(r.x + w1 + h1);
            } else {
                xx0 = (float) Math.round(r.x + h1);
                xx1 = (float) Math.round(r.x + w1);
            }
        } else {
            if (h1 >= 0) {
                xx0 = (float) Math.round(r.x + w1);
                xx1 = (float) Math.round(r.x + h1);
            } else {
                xx0 = (float) Math.round(r.x + w1 + h1);
                xx1 = r.x;
            }
        }

        float yx0;
        float yx1;
        // The same sign rule applies to y, using the y components w2 and h2.
        if (w2 >= 0) {
            if (h2 >= 0) {
                yx0 = r.y;
                yx1 = (float) Math.round(r.y + w2 + h2);
            } else {
                yx0 = (float) Math.round(r.y + h2);
                yx1 = (float) Math.round(r.y + w2);
            }
        } else {
            if (h2 >= 0) {
                yx0 = (float) Math.round(r.y + w2);
                yx1 = (float) Math.round(r.y + h2);
            } else {
                yx0 = (float) Math.round(r.y + w2 + h2);
                yx1 = r.y;
            }
        }

        // Bounds taken straight from r are not rounded, so floor and ceil move them outward to
        // whole numbers and the box still encloses the shape.
        return new Bounds((int) Math.floor(xx0), (int) Math.floor(yx0), (int) Math.ceil(xx1), (int) Math.ceil(yx1));
    }
}
