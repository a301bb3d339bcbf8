package jp.b.a.swf;

/**
 * SWF rectangle (RECT) in twips.
 */
public class Bounds {
    public final int xMin;
    public final int yMin;
    public final int xMax;
    public final int yMax;

    public Bounds(int xMin, int yMin, int xMax, int yMax) {
        this.xMin = xMin;
        this.yMin = yMin;
        this.xMax = xMax;
        this.yMax = yMax;
    }

    /**
     * @return true when this rectangle lies inside the other one
     */
    public boolean isWithin(Bounds other) {
        return other.xMin <= xMin && other.yMin <= yMin && xMax <= other.xMax && yMax <= other.yMax;
    }

    @Override
    public String toString() {
        return "Bounds [xMin=" + xMin + ", yMin=" + yMin + ", xMax=" + xMax + ", yMax=" + yMax + "]";
    }
}
