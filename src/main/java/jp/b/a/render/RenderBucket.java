/*
 * Holds one bucket's style arrays, the style indexes in force, and the paths filed under them.
 * fillPaths has one slot per line style, and strokePaths and maskPaths have one per fill style;
 * each slot stays null until a path is added. Indexes are one-based, with zero meaning none. The
 * copying constructor shares the style arrays and indexes but starts with empty slots and an empty
 * working path.
 */
package jp.b.a.render;

import java.util.ArrayList;
import java.util.List;

import jp.b.a.swf.SwfFillStyle;
import jp.b.a.swf.SwfLineStyle;

public class RenderBucket {
    public List<List<PathPoint>>[] fillPaths;
    public List<List<PathPoint>>[] strokePaths;
    public List<List<PathPoint>>[] maskPaths;
    public SwfLineStyle[] shapes;
    public SwfFillStyle[] fills;
    public List<PathPoint> currentPath;

    public int shapeCount;
    public int fillCount;
    public int strokeCount;
    public int maskCount;
    public int flags;

    public RenderBucket(SwfLineStyle[] shapes, SwfFillStyle[] fills,
                        int currentShape, int fill, int stroke, int maskCount,
                        int prevIndex) {
        this.shapes = shapes;
        this.fills = fills;

        this.shapeCount = currentShape;
        this.fillCount = fill;
        this.strokeCount = stroke;
        this.maskCount = maskCount;
        this.flags = prevIndex;

        this.currentPath = new ArrayList<PathPoint>();

        fillPaths = new List[shapes.length];
        strokePaths = new List[fills.length];
        maskPaths = new List[fills.length];
    }

    public RenderBucket(RenderBucket previous) {
        this(previous.shapes, previous.fills,
                previous.shapeCount, previous.fillCount,
                previous.strokeCount, previous.maskCount,
                previous.flags);
    }

}
