/*
 * Builds one Android Path together with its Paint and hands both over as a PaintState. setStyle
 * must come first, since it creates the path and paint the other calls use. Stroke width, color,
 * bitmap and gradient settings then go into the paint, and moveTo, lineTo and curveTo extend the
 * path. finishPath packages everything and clears the fields, so the next shape starts from
 * setStyle again, and mergePaths joins the paths of several finished states.
 */
package jp.b.a.render;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.List;

import jp.telravan.Logger;
import jp.telravan.parse.ShapeBuilder;
import jp.telravan.parse.PaintState;
import jp.b.a.swf.FillType;
import jp.b.a.swf.SwfColor;
import jp.b.a.swf.SwfFillStyle;
import jp.b.a.swf.SwfGradientRecord;
import jp.b.a.swf.SwfMatrix;

public class AndroidShape implements ShapeBuilder {
    private static final Logger LOG = new Logger(true);

    // for ShapeBuilder
    private Float strokeWidth;
    private Path path;
    private PaintState.Style style;
    private Paint paint;
    private boolean opaque;
    private Float scale;
    private Edge clipState;

    @Override
    public void setStyle(PaintState.Style style) {
        this.path = new Path();
        this.style = style;
        this.paint = new Paint();
        paint.setStyle(toPaintStyle(style));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
    }

    private Paint.Style toPaintStyle(PaintState.Style in) {
        final Paint.Style style;
        switch (in) {
            case STROKE:
                style = Paint.Style.STROKE;
                break;
            case FILL:
                style = Paint.Style.FILL;
                break;
            case FILL_AND_STROKE:
                style = Paint.Style.FILL_AND_STROKE;
                break;
            default:
                throw new IllegalArgumentException("Unknown style: " + in);
        }
        return style;
    }

    @Override
    public void setStrokeWidth(float value) {
        this.paint.setStrokeWidth(value);
        this.strokeWidth = value;
    }

    @Override
    public void setColor(SwfColor color, boolean opaque) {
        this.paint.setColor(color.toArgb());
        this.opaque = opaque;
    }

    @Override
    public void moveTo(float x, float y) {
        path.moveTo(x, y) ;
        LOG.logInfo("moveTo(" + x + ", " + y + ")");
    }

    @Override
    public void curveTo(float x1, float y1, float x2, float y2) {
        // Quadratic segment: x1, y1 is the single control point and x2, y2 is the end point.
        path.quadTo(x1, y1, x2, y2);
        LOG.logInfo("quadTo(" + x1 + ", " + y1 + ", " + x2 + ", " + y2 + ")");
    }

    @Override
    public void lineTo(float x, float y) {
        path.lineTo(x, y);
        LOG.logInfo("lineTo(" + x + ", " + y + ")");
    }

    @Override
    public PaintState finishPath() {
        PaintState paintState =
                new PaintState(path, style, paint, opaque, strokeWidth, scale, clipState);
        // The path and paint now belong to the returned state, so a new shape must begin with
        // setStyle.
        this.path = null;
        this.style = null;
        this.paint = null;
        this.strokeWidth = null;
        this.opaque = false;
        this.scale = null;
        this.clipState = null;
        return paintState;
    }

    @Override
    public void drawBitmap(Bitmap bitmap, SwfMatrix matrix) {
        // The bitmap repeats in both directions and is placed by the matrix; a null matrix means
        // identity.
        final Shader shader = new BitmapShader(bitmap,
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        shader.setLocalMatrix(toMatrix(matrix));
        paint.setShader(shader);
    }

    @Override
    public void setGradient(SwfFillStyle fillStyle) {
    final Shader shader;

        final int length = fillStyle.gradients.length;
        final int[] colors = new int[length];
        final float[] offsets = new float[length];
        for (int i = 0; i < length; i++) {
            final SwfGradientRecord record = fillStyle.gradients[i];
            colors[i] = record.startColor.toArgb();
            // Ratios 0 to 255 map to offsets 0 to 1; 128 gives about 0.502.
            offsets[i] = (float) record.ratio / 0xFF;
        }
        // Only linear and radial gradient fills are handled; any other type throws.
        if (fillStyle.type == FillType.LinearGradientFill) {
            // 16384 / 20
            shader = new LinearGradient(-819.2f, 0, 819.2f, 0,
                    colors, offsets, Shader.TileMode.CLAMP);
        } else if (fillStyle.type == FillType.RadialGradientFill) {
            // 16384 / 20
            shader = new RadialGradient(0f, 0f, 819.2f,
                    colors, offsets, Shader.TileMode.CLAMP);
        } else {
            throw new RuntimeException("Unknown fill type: " + fillStyle.type);
        }
        android.graphics.Matrix matrix = toMatrix(fillStyle.transform);
        // Scaling by 20 before the fill transform stretches the ±819.2 extent back to ±16384 in
        // that transform's space.
        matrix.preScale(20f, 20f);
        shader.setLocalMatrix(matrix);

        this.paint.setShader(shader);
        LOG.logInfo("setGradientFill");
    }

    private Matrix toMatrix(SwfMatrix swfMatrix) {
    // A null SwfMatrix yields identity.
    final  Matrix matrix = new Matrix();
        if (swfMatrix != null) {
            matrix.setValues(swfMatrix.getValues());
        }
        return matrix;
    }

    @Override
    public Object mergePaths(List<PaintState> backend) {
        // Paths are appended in list order into a new Path; an empty list gives an empty path, and
        // each content must be a Path.
        final Path path = new Path();
        for (PaintState state : backend) {
            path.addPath((Path) state.content);
        }
        return path;
    }
}
