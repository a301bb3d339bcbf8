/*
 * Builds a fixed list of draw commands for a shape when it is constructed, and rendering just
 * executes that list. The shape records are fed into a BucketTracker with the line and fill
 * styles. Each resulting bucket's maskPaths, strokePaths and fillPaths lists are then traced into
 * the player's shared ShapeBuilder, and each finishPath result becomes one draw-path command.
 * Because the builder is shared, every group of calls sets its style first, then issues
 * moveTo/lineTo/curveTo, then ends with finishPath. All commands are enclosed in a begin/end clip
 * group.
 */
package jp.telravan.shape;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import jp.b.a.f.command.Command;
import jp.b.a.f.command.CommandFactory;
import jp.b.a.render.BucketTracker;
import jp.b.a.render.PathPoint;
import jp.b.a.render.PlaceObject;
import jp.b.a.render.RenderBucket;
import jp.b.a.render.RenderContext;
import jp.b.a.swf.Bounds;
import jp.b.a.swf.SwfColor;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfFillStyle;
import jp.b.a.swf.SwfLineStyle;
import jp.b.a.swf.SwfMatrix;
import jp.telravan.player.swf.record.ShapeRecord;
import jp.telravan.Logger;
import jp.telravan.PlayerContext;
import jp.telravan.parse.ShapeBuilder;
import jp.telravan.parse.PaintState;

public class StyledShape extends Tag implements Command {
    private static final Logger logger = new Logger();
    public final Bounds style;
    public final Command[] drawers;

    public StyledShape(PlayerContext player, int type, Bounds bounds, SwfFillStyle[] fillStyles, SwfLineStyle[] lineStyles, ShapeRecord[] records) {
        super(type);
        this.style = bounds;
        // The commands are built once here; later renders replay them without touching the records
        // again.
        this.drawers = buildDrawers(player, lineStyles, fillStyles, records);
    }

    @Override
    public Bounds getBounds() {
        return style;
    }

    @Override
    public Bounds getBoundsWith(PlaceObject place, RenderContext context) {
        return style;
    }

    private Command[] buildDrawers(PlayerContext player, SwfLineStyle[] lineStyles, SwfFillStyle[] fillStyles, ShapeRecord[] records) {
        BucketTracker tracker = new BucketTracker(lineStyles, fillStyles);
        CommandFactory ef = player.getCommandFactory();
        ShapeBuilder canvas = player.getShapeBuilder();
        for (ShapeRecord record : records) {
            // Records are applied in their given order, because each one updates the tracker's
            // current state.
            record.apply(tracker);
        }
        // These two calls run after all records and before getBuckets is read, in this order.
        tracker.distributePath();
        tracker.commitCurrent();
        List<Command> drawers = new ArrayList<Command>();
        drawers.add(ef.createBeginClipGroup());
        for (RenderBucket bucket : tracker.getBuckets()) {
            // Index mi pairs maskPaths[mi] with fills[mi]; a null entry means that style index has
            // no paths and is skipped.
            for (int mi = 0; mi < bucket.maskPaths.length; ++mi) {
                List<List<PathPoint>> maskPaths = bucket.maskPaths[mi];
                if (maskPaths == null) {
                    continue;
                }
                appendFillPaths(player, drawers, bucket.fills[mi], maskPaths);
            }
            for (int ri = 0; ri < bucket.strokePaths.length; ++ri) {
                List<List<PathPoint>> strokePaths = bucket.strokePaths[ri];
                if (strokePaths == null) {
                    continue;
                }
                // Stroke pieces are first joined into chains where one ends at another's start, so
                // the simple-path test and the fill below see whole chains.
                List<List<PathPoint>> mergedPaths = mergePaths(strokePaths);
                // Short chains with a straight segment get an extra zero-width stroke pass in the
                // same fill style, drawn before the fill of every merged chain; null means none
                // qualified.
                List<List<PathPoint>> strokePathSimple = selectSimplePaths(mergedPaths);
                if (strokePathSimple != null) {
                    canvas.setStyle(PaintState.Style.STROKE);
                    canvas.setStrokeWidth(0f);
                    setFillStyle(player, bucket.fills[ri]);
                    for (List<PathPoint> path : strokePathSimple) {
                        // Each path starts at its first point's x/y, then follows each point's end
                        // coordinates, curving through the control point when controlX is set. An
                        // empty path would fail at get(0).
                        PathPoint point = path.get(0);
                        canvas.moveTo(point.x, point.y);
                        for (PathPoint path2 : path) {
                            if (path2.controlX != null) {
                                canvas.curveTo(path2.controlX, path2.controlY, path2.endX, path2.endY);
                            }
                            else {
                                canvas.lineTo(path2.endX, path2.endY);
                            }
                        }
                    }
                    drawers.add(ef.createDrawPath(canvas.finishPath()));
                }
                // Every merged chain, simple or not, goes into one filled path with this bucket's
                // fill style, giving one draw command per style index.
                canvas.setStyle(PaintState.Style.FILL);
                setFillStyle(player, bucket.fills[ri]);
                for (List<PathPoint> path : mergedPaths) {
                    PathPoint point = path.get(0);
                    canvas.moveTo(point.x, point.y);
                    for (PathPoint path2 : path) {
                        if (path2.controlX != null) {
                            canvas.curveTo(path2.controlX, path2.controlY, path2.endX, path2.endY);
                        }
                        else {
                            canvas.lineTo(path2.endX, path2.endY);
                        }
                    }
                }
                drawers.add(ef.createDrawPath(canvas.finishPath()));
            }
            // Here fillPaths[fi] is paired with shapes[fi], and that entry is used as the line
            // style.
            for (int fi = 0; fi < bucket.fillPaths.length; ++fi) {
                List<List<PathPoint>> filltPaths = bucket.fillPaths[fi];
                if (filltPaths == null) {
                    continue;
                }
                this.appendLinePaths(player, drawers, bucket.shapes[fi], filltPaths);
            }
        }
        drawers.add(ef.getEndClipGroup());
        return drawers.toArray(new Command[drawers.size()]);
    }

    /**
     * Returns null rather than an empty list when no path qualifies; the caller checks for null.
     */
    private List<List<PathPoint>> selectSimplePaths(List<List<PathPoint>> strokePaths) {
        List<List<PathPoint>> ret = null;
        for (List<PathPoint> path : strokePaths) {
            if (this.isSimplePath(path)) {
                if (ret == null) {
                    ret = new ArrayList<List<PathPoint>>();
                }
                ret.add(path);
            }
        }
        return ret;
    }

    // Short paths (at most 4 points) that contain at least one straight segment.
    private boolean isSimplePath(List<PathPoint> path) {
        // For example, four points with one straight segment pass, three all-curve points fail,
        // and five points fail regardless.
        if (path.size() > 4) {
            return false;
        }
        for (PathPoint point : path) {
            if (point.controlX == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Repeats passes until one pass joins nothing. In each pass, a path is appended to the first
     * chain that ends at its start, or prepended to the first chain that starts at its end;
     * otherwise it begins a new chain. For example, A ending at (5,5) and B starting at (5,5)
     * become one chain A+B. The first path of each chain is the caller's own list object, so
     * addAll changes the bucket's lists in place.
     */
    private List<List<PathPoint>> mergePaths(List<List<PathPoint>> strokePaths) {
        do {
            boolean merged = false;
            List<List<PathPoint>> newMergedPaths = new ArrayList<List<PathPoint>>();
            for (List<PathPoint> path : strokePaths) {
                int mi;
                for (mi = 0; mi < newMergedPaths.size(); ++mi) {
                    List<PathPoint> targetPath = newMergedPaths.get(mi);
                    int lastIndex0 = path.size() - 1;
                    int lastIndex2 = targetPath.size() - 1;
                    if (path.get(0).x == targetPath.get(lastIndex2).endX && path.get(0).y == targetPath.get(lastIndex2).endY) {
                        targetPath.addAll(path);
                        merged = true;
                        break;
                    }
                    if (targetPath.get(0).x == path.get(lastIndex0).endX && targetPath.get(0).y == path.get(lastIndex0).endY) {
                        targetPath.addAll(0, path);
                        merged = true;
                        break;
                    }
                }
                // mi reaches the size only when no chain matched and the inner loop ran to the end
                // without break.
                if (mi == newMergedPaths.size()) {
                    newMergedPaths.add(path);
                }
            }
            if (!merged) {
                return newMergedPaths;
            }
            // Each merging pass leaves fewer chains, so the loop ends; the last pass always runs
            // once and finds nothing to join.
            strokePaths = newMergedPaths;
        } while (true);
    }

    /**
     * Draws all paths as a zero-width (hairline) stroke painted with the fill style, as one draw
     * command.
     */
    private void appendFillPaths(PlayerContext player, List<Command> drawers, SwfFillStyle style, List<List<PathPoint>> paths) {
        player.getShapeBuilder().setStyle(PaintState.Style.STROKE);
        player.getShapeBuilder().setStrokeWidth(0f);
        setFillStyle(player, style);
        int mi = 0;
        for (int l = paths.size(); mi < l; ++mi) {
            List<PathPoint> path = paths.get(mi);
            player.getShapeBuilder().moveTo(path.get(0).x, path.get(0).y);
            for (PathPoint path2 : path) {
                if (path2.controlX != null) {
                    player.getShapeBuilder().curveTo(path2.controlX, path2.controlY, path2.endX, path2.endY);
                }
                else {
                    player.getShapeBuilder().lineTo(path2.endX, path2.endY);
                }
            }
        }
        drawers.add(player.getCommandFactory().createDrawPath(player.getShapeBuilder().finishPath()));
    }

    private void appendLinePaths(PlayerContext player, List<Command> drawers, SwfLineStyle style, List<List<PathPoint>> paths) {
        player.getShapeBuilder().setStyle(PaintState.Style.STROKE);
        // A negative width is skipped, so the width already on the shared builder stays in effect.
        this.setLineStyle(player, style);
        int mi = 0;
        for (int l = paths.size(); mi < l; ++mi) {
            List<PathPoint> path = paths.get(mi);
            player.getShapeBuilder().moveTo(path.get(0).x, path.get(0).y);
            for (PathPoint path2 : path) {
                if (path2.controlX != null) {
                    player.getShapeBuilder().curveTo(path2.controlX, path2.controlY, path2.endX, path2.endY);
                }
                else {
                    player.getShapeBuilder().lineTo(path2.endX, path2.endY);
                }
            }
        }
        drawers.add(player.getCommandFactory().createDrawPath(player.getShapeBuilder().finishPath()));
    }

    private void setLineStyle(PlayerContext player, SwfLineStyle style) {
        // Only solid lines are supported; any other type logs the style and throws, which aborts
        // building the shape. A null color leaves the builder's previous color.
        switch (style.lineType) {
            case SolidLine: {
                if (style.width >= 0) {
                    player.getShapeBuilder().setStrokeWidth(style.width);
                }
                if (style.color != null) {
                    player.getShapeBuilder().setColor(style.color, false);
                    break;
                }
                break;
            }
            default: {
                StyledShape.logger.logDebug("[setLineStyle] " + style);
                throw new RuntimeException("Unimplemented : " + style.lineType);
            }
        }
    }

    private void setFillStyle(PlayerContext player, SwfFillStyle style) {
        switch (style.type) {
            case BitmapFill: {
                // A missing bitmap falls back to solid red. Gradients are handed to the builder
                // whole, and unknown types log and throw.
                Bitmap bitmap = player.getBitmapCache().get(style.identifier);
                if (bitmap != null) {
                    player.getShapeBuilder().drawBitmap(bitmap, style.transform);
                    break;
                }
                StyledShape.logger.logDebug("[setFillStyle] bitmap fileName not found! Maybe swf binary combine error. id:" + style.identifier);
                player.getShapeBuilder().setColor(SwfColor.RED, true);
                break;
            }
            case LinearGradientFill:
            case RadialGradientFill: {
                player.getShapeBuilder().setGradient(style);
                break;
            }
            case SolidFill: {
                player.getShapeBuilder().setColor(style.color, false);
                break;
            }
            default: {
                StyledShape.logger.logDebug("[setFillStyle] Unknown fillStyle " + style);
                throw new RuntimeException("Unimplemented : " + style);
            }
        }
    }

    @Override
    public void render(RenderContext render, boolean previous, SwfMatrix mat, SwfColorTransform xform, String name) {
        this.execute(render, mat, xform, previous);
    }

    @Override
    public void execute(RenderContext render, SwfMatrix mat, SwfColorTransform xform, boolean previous) {
        Command[] drawers;
        // Every prebuilt command runs in list order with the same matrix, color transform and
        // previous flag.
        for (int l = (drawers = this.drawers).length, i = 0; i < l; ++i) {
            Command command = drawers[i];
            command.execute(render, mat, xform, previous);
        }
    }
}
