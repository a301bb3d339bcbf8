/*
 * Draws onto a SurfaceHolder's canvas. beginFrame locks a canvas and may fill it, and the clip,
 * transform and draw calls then use it. endFrame posts the canvas while discard just drops it, and
 * outside that window the canvas is null. save and restore use the canvas's own stack, while
 * saveTransform and restoreTransform keep a separate stack of matrix copies, so each pair must be
 * balanced on its own. drawPath borrows the Paint inside a PaintState and drawText reuses one
 * Paint, and both put back every property they change.
 */
package jp.b.a.render;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import java.util.Stack;

import jp.telravan.Logger;
import jp.telravan.TextUtils2;
import jp.telravan.parse.ShapeBuilder;
import jp.telravan.parse.PaintState;
import jp.telravan.shape.TextFieldTag;
import jp.b.a.swf.SwfColor;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;

public class AndroidRenderer implements Renderer {
    private static final Logger
            LOG = new Logger(true);
    /**
     * Set only between beginFrame and endFrame or discard.
     */
    private Canvas canvas;
    private final SurfaceHolder surfaceHolder;
    /**
     * Holds copies taken from Canvas.getMatrix, so later concat calls do not alter a saved entry.
     * Popping an empty stack throws EmptyStackException.
     */
    private Stack<Matrix> matrixStack =
            new Stack<Matrix>();
    private Rect textBounds = new Rect();
    private Paint paint;

    public AndroidRenderer(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        this.paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
    }

    @Override
    public ShapeBuilder createShapeBuilder() {
        return new AndroidShape();
    }

    @Override
    public void beginFrame(RenderContext context) {
        this.canvas = surfaceHolder.lockCanvas();
        // A zero value leaves the locked canvas as it is; any other value is drawn as an ARGB
        // color over the whole canvas.
        if (context.pixelRatio != 0) {
            this.canvas.drawColor(context.pixelRatio);
        }
    }

    @Override
    public void endFrame() {
        // An IllegalArgumentException from posting is only logged, and canvas is cleared either
        // way.
        try {
            surfaceHolder.unlockCanvasAndPost(this.canvas);
        } catch (IllegalArgumentException iae) {
            LOG.logInfoWithCause("ERROR!!!!!", iae);
        }
        this.canvas = null;
    }

    @Override
    public void discard() {
        this.canvas = null;
    }

    @Override
    public void clipRect(int x1, int y1, int x2, int y2) {
        canvas.clipRect(x1, y1, x2, y2);
        if (LOG.isEnabled()) {
            LOG.logInfo("clipRect(" + x1 + ", " + y1 + ", " + x2 + ", " + y2 + ")");
        }
    }

    @Override
    public void drawRectFill(int x1, int y1, int x2, int y2, SwfColor color) {
        if (color != null) {
            // A fresh Paint keeps this fill from touching the shared text paint; a null color
            // draws nothing.
            final Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color.toArgb());
            this.canvas.drawRect(x1, y1, x2, y2, paint);
            if (LOG.isEnabled()) {
                LOG.logInfo("drawRect(" + x1 + ", " + y1 + ", " + x2 + ", " + y2 + ")");
            }
        }
    }

    @Override
    public void save(RenderContext context) {
        canvas.save();
        LOG.logInfo("save");
    }

    @Override
    public void restore(RenderContext context) {
        canvas.restore();
        LOG.logInfo("restore");
    }

    @Override
    public void saveTransform(RenderContext context) {
        matrixStack.push(canvas.getMatrix());
        LOG.logInfo("saveTransform");
    }

    @Override
    public void restoreTransform(RenderContext context) {
        canvas.setMatrix(matrixStack.pop());
        LOG.logInfo("restoreTransform");
    }

    @Override
    public void applyTransform(RenderContext context, SwfMatrix matrix) {
        final Matrix m = new Matrix();
        // Matrix.setValues takes nine values, and concat multiplies them onto the current
        // transform instead of replacing it.
        m.setValues(matrix.getValues());
        canvas.concat(m);
        if (LOG.isEnabled()) {
            LOG.logInfo("transform(" + matrix + ")");
        }
    }

    @Override
    public void clipPath(RenderContext context, PaintState paintState) {
        canvas.clipPath((Path) paintState.content);
        // The bounds log transforms a copy of the path by the current matrix, so it reports device
        // coordinates. It runs only when logging is on.
        if (LOG.isEnabled()) {
            final Path path = (Path) paintState.content;
            final RectF rect = new RectF();
            final Matrix matrix = canvas.getMatrix();
            final Path path2 = new Path();
            path.transform(matrix, path2);
            path2.computeBounds(rect, true);
            LOG.logInfo("clipPath(): bounds=[" + rect.left + ", " + rect.top + "][" +
                    rect.right + ", " + rect.bottom + "]");
        }
    }

    @Override
    public void drawPath(RenderContext context, SwfMatrix matrix, SwfColorTransform cxform, PaintState paintState) {
        // The PaintState must carry a Paint in pattern and a Path in content, as AndroidShape
        // builds them. This Paint belongs to that state, which is why its filter and width are
        // restored below.
        final Paint p = (Paint)paintState.pattern;

        // A dithered state or a uniform color transform skips the color filter.
        final boolean applyCxForm = !paintState.dither && cxform != null && !cxform.uniColorTransform;
        // Stroke scaling needs a width, a stroking style and a non-identity matrix; otherwise the
        // stored width is used as it is.
        final boolean applyStroke =
                paintState.strokeWidth != null &&
                (p.getStyle() == Paint.Style.STROKE ||
                        p.getStyle() == Paint.Style.FILL_AND_STROKE) &&
                matrix != null && !matrix.identity;

        // The old state will be saved
        final ColorFilter filter = p.getColorFilter();
        final float strokeWidth = p.getStrokeWidth();

        if (applyCxForm) {
            final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cxform.matrix);
            p.setColorFilter(colorFilter);
        }
        if (applyStroke) {
            // Apply scale to stroke-width
            final float w = paintState.strokeWidth * toDeviceStroke(matrix);
            // Example: width 20 at device scale 0.04 gives 0.8, which is drawn as 0, a hairline;
            // scale 0.1 gives 2.
            p.setStrokeWidth(w < 1 ? 0f : w);
        }
        // Call drawPath(Path, Paint) method
        canvas.drawPath((Path) paintState.content, p);

        if (LOG.isEnabled()) {
            final Path path = (Path) paintState.content;
            final RectF rect = new RectF();
            final Matrix matrix1 = canvas.getMatrix();
            final Path path2 = new Path();
            path.transform(matrix1, path2);
            path2.computeBounds(rect, true);
            LOG.logInfo("drawPath(): bounds=[" + rect.left + ", " + rect.top + "][" +
                    rect.right + ", " + rect.bottom + "]");
            LOG.logInfo("             paint=[style=" + p.getStyle().name() + ", color=" + p.getColor() + "]");
        }
        // Revert to the old state
        p.setColorFilter(filter);
        p.setStrokeWidth(strokeWidth);
    }

    private float toDeviceStroke(SwfMatrix matrix) {
        // Returns sqrt(|sx*sy| + |r0*r1|). For example, uniform scale 2 without rotation gives
        // sqrt(4) = 2, and a null or identity matrix gives 1.
        if (matrix != null && !matrix.identity) {
            return (float)Math.sqrt(
                    Math.abs(matrix.getScaleX() * matrix.getScaleY()) +
                    Math.abs(matrix.getRotate0() * matrix.getRotate1()));
        } else {
            return 1f;
        }
    }

    @Override
    public void drawText(RenderContext context, SwfMatrix matrix, SwfColorTransform cxform, TextFieldTag shape, String text) {
        // Saved here and restored at the end, because paint is reused across calls.
        final int oldColor = paint.getColor();
        final ColorFilter oldFilter = paint.getColorFilter();
        final float oldTextSize = paint.getTextSize();
        final Paint.Align oldTextAlign = paint.getTextAlign();
        final float oldTextScale = paint.getTextScaleX();

        final float scaleX;
        // Ratio of the x scale to the smaller scale. Example: sx 2 and sy 1 give 2, which widens
        // the right edge below; sx 1 and sy 2 give 1.
        if (matrix != null && !matrix.identity) {
            final float r = Math.min(matrix.getScaleX(), matrix.getScaleY());
            scaleX = matrix.getScaleX() / r;
            matrix.getScaleY();
        } else {
            scaleX = 1;
        }
        // Leading moves the left edge right and indent moves the right edge left; only the right
        // edge is multiplied by scaleX.
        final int x1 = shape.bounds.xMin + shape.leading;
        final int y1 = shape.bounds.yMin;
        final int x2 = (int)(scaleX * (shape.bounds.xMax - shape.indent));
        final int y2 = shape.bounds.yMax;
        final int delta = shape.fontSize + shape.letterSpacing;
        // Integer division: a 400-wide box at font size 40 allows 10 * 2 = 20 characters. Unless
        // both wordWrap and multiline are set, the count is 0.
        final int charCount = shape.wordWrap && shape.multiline ? (int)Math.floor((x2-x1)/shape.fontSize*2) : 0;

        final String[] lines = TextUtils2.wrapLines(text, charCount);

        paint.setColor(shape.color.toArgb());
        // The shape color is set first, then a filter is added only when the transform is present
        // and not uniform.
        if (cxform != null && !cxform.uniColorTransform) {
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cxform.matrix);
            paint.setColorFilter(filter);
        }

        // Font size scales like stroke width: size 12 under uniform scale 2 becomes 24.
        final float realFontSize = shape.fontSize * toDeviceStroke(matrix);
        paint.setTextSize(realFontSize);

        final int px, py;
        final Anchor horizontal;
        final Edge vertical;
        // Every case anchors to the top edge with a small inset; values other than 1 and 2 fall
        // back to left.
        switch (shape.alignment) {
            case 1: // right
                px = x2 - 4;
                py = y1 + 2;
                horizontal = Anchor.end;
                vertical = Edge.top;
                break;
            case 2: // center
                px = (x1 + x2) / 2 + 2;
                py = y1 + 2;
                horizontal = Anchor.center;
                vertical = Edge.top;
                break;
            case 0: // left
            default:
                px = x1 + 2;
                py = y1 + 2;
                horizontal = Anchor.start;
                vertical = Edge.top;
                break;
        }
        final Paint.Align align;
        switch (horizontal) {
            case start:
                align = Paint.Align.LEFT;
                break;
            case center:
                align = Paint.Align.CENTER;
                break;
            case end:
                align = Paint.Align.RIGHT;
                break;
            default:
                throw new RuntimeException("Unknown alignment type: " + horizontal);
        }
        paint.setTextAlign(align);

        final Paint.FontMetrics metrics = paint.getFontMetrics();
        for (int y = 0, height = lines.length; y < height; y++) {
            final String line = lines[y];

            // Each line moves down by font size plus letter spacing: py 10 and delta 14 put the
            // third line at 38.
            final int py2 = py + delta * y;
            switch (vertical) {
                case top:
                    // FontMetrics.top is negative, so subtracting it puts the baseline below py2
                    // and the line's top near py2.
                    final int baseline = (int)(py2 - metrics.top);
                    // 可能なら長すぎる場合には幅を縮小する
                    if (shape.maxLength > 0) {
                        // The scale is reset before measuring, so one line's shrink does not carry
                        // to the next. maxLength 100 over width 200 gives 0.5, while width 0 gives
                        // infinity and no shrink.
                        paint.setTextScaleX(oldTextScale);
                        paint.getTextBounds(line, 0, line.length(), textBounds);
                        final int width = textBounds.right - textBounds.left;
                        final float scale = (float)shape.maxLength/width;
                        if (scale < 1) {
                            paint.setTextScaleX(scale);
                        }
                    }
                    canvas.drawText(line, px, baseline, paint);
                    break;
                default:
                    throw new RuntimeException("Unknown baseline type: " + vertical);
            }
        }

        paint.setColor(oldColor);
        paint.setColorFilter(oldFilter);
        paint.setTextSize(oldTextSize);
        paint.setTextAlign(oldTextAlign);
        paint.setTextScaleX(oldTextScale);
    }
}
