package jp.b.a.render;

/**
 * One edge of a shape path in absolute twips: a straight line, or a quadratic
 * curve when the control point is set.
 */
public class PathPoint {
    public final int x;
    public final int y;
    public final int endX;
    public final int endY;
    /** null for a straight edge */
    public final Integer controlX;
    public final Integer controlY;

    public PathPoint(int x, int y, int endX, int endY) {
        this.x = x;
        this.y = y;
        this.endX = endX;
        this.endY = endY;
        this.controlX = null;
        this.controlY = null;
    }

    public PathPoint(int x, int y, int controlX, int controlY, int endX, int endY) {
        this.x = x;
        this.y = y;
        this.endX = endX;
        this.endY = endY;
        this.controlX = controlX;
        this.controlY = controlY;
    }
}
