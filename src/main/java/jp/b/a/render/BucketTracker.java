/*
 * Collects path points into a sequence of render buckets, each holding paths grouped by the style
 * indexes active when they were drawn. The constructor opens a first bucket with every index at
 * zero. commitCurrent appends that bucket to the list and clears it, and the next getCurrent opens
 * a bucket that carries over the last committed one's styles and indexes. distributePath files the
 * points gathered so far into the open bucket's fill, mask and stroke lists.
 */
package jp.b.a.render;

import java.util.ArrayList;
import java.util.List;

import jp.b.a.swf.FillType;
import jp.b.a.swf.SwfFillStyle;
import jp.b.a.swf.SwfLineStyle;

public class BucketTracker {
    private List<RenderBucket> buckets;
    private RenderBucket current;

    public BucketTracker(SwfLineStyle[] initialShapes, SwfFillStyle[] initialFills) {
        buckets = new ArrayList<RenderBucket>();

        // Add the initial bucket in
        current = new RenderBucket(initialShapes, initialFills, 0, 0, 0, 0, 0);
    }

    /**
     * A new bucket is started lazily, only after a commit, so repeated calls without a commit
     * return the same instance.
     */
    public RenderBucket getCurrent() {
        if (current == null) {
            current = new RenderBucket(buckets.get(buckets.size() - 1));
        }
        return current;
    }

    public void commitCurrent() {
        buckets.add(current);
        current = null;
    }

    public List<RenderBucket> getBuckets() {
        return buckets;
    }

    /**
     * Reads current directly, so it must run while a bucket is open: before commitCurrent, or
     * after getCurrent. Indexes are one-based and zero means none. One copied list can land in
     * several lists: with shape 0, fill 1 and stroke 2 it goes to a mask slot, to strokePaths[0],
     * and reversed to strokePaths[1].
     */
    public void distributePath() {
        List<PathPoint> currentPath = current.currentPath;
        int currentShape = current.shapeCount;
        int fill = current.fillCount;
        int stroke = current.strokeCount;

        if (currentPath.size() != 0) {
            // Distribute the path properly depending upon the fill/stroke type
            // Add the path to the respective list
            ArrayList<PathPoint> saveList = new ArrayList<PathPoint>(currentPath);
            // The path is copied before clearing, so the stored path survives while the working
            // path starts empty for the next segment.
            currentPath.clear();

            if (currentShape != 0) {
                if (current.fillPaths[currentShape - 1] == null) {
                    current.fillPaths[currentShape - 1] = new ArrayList<List<PathPoint>>();
                }
                current.fillPaths[currentShape - 1].add(saveList);
            } else if (fill != 0 && stroke != 0) {
                if (current.fills[fill - 1].type == FillType.SolidFill) {
                    if (current.maskPaths[fill - 1] == null) {
                        current.maskPaths[fill - 1] = new ArrayList<List<PathPoint>>();
                    }
                    current.maskPaths[fill - 1].add(saveList);
                } else {
                    if (current.maskPaths[stroke - 1] == null) {
                        current.maskPaths[stroke - 1] = new ArrayList<List<PathPoint>>();
                    }
                    current.maskPaths[stroke - 1].add(saveList);
                }
            }

            if (fill != 0) {
                if (current.strokePaths[fill - 1] == null) {
                    current.strokePaths[fill - 1] = new ArrayList<List<PathPoint>>();
                }
                current.strokePaths[fill - 1].add(saveList);
            }

            if (stroke != 0) {
                // stored in reverse order
                if (current.strokePaths[stroke - 1] == null) {
                    current.strokePaths[stroke - 1] = new ArrayList<List<PathPoint>>();
                }
                current.strokePaths[stroke - 1].add(reversePath(saveList));
            }
        }
    }

    /**
     * Walks the segments last to first and builds each from the original's end coordinates first
     * and its start coordinates last, keeping any control point between them.
     */
    private List<PathPoint> reversePath(List<PathPoint> path) {
        List<PathPoint> reverse = new ArrayList<PathPoint>();
        for (int i = path.size() - 1; i >= 0; i-- ) {
            PathPoint point = path.get(i);
            if (point.controlX != null) {
                reverse.add(new PathPoint(point.endX, point.endY, point.controlX, point.controlY, point.x, point.y));
            } else {
                reverse.add(new PathPoint(point.endX, point.endY, point.x, point.y));
            }
        }
        return reverse;
    }
}
