/*
 * Receives drawing calls from a shape decoder: stroke width, style, color or gradient, then a path
 * traced with moveTo, lineTo and curveTo. finishPath returns the path's PaintState, and mergePaths
 * combines several of them.
 */
package jp.telravan.parse;

import android.graphics.Bitmap;

import java.util.List;

import jp.b.a.swf.SwfColor;
import jp.b.a.swf.SwfFillStyle;
import jp.b.a.swf.SwfMatrix;

public interface ShapeBuilder {

	PaintState finishPath();

	void setStrokeWidth(float width);

	void moveTo(float x, float y);

	void lineTo(float x, float y);

	void curveTo(float x0, float y0, float x1, float y1);

	void drawBitmap(Bitmap bitmap, SwfMatrix matrix);

	void setStyle(PaintState.Style style);

	Object mergePaths(List<PaintState> list);

	void setColor(SwfColor color, boolean useDevice);

	void setGradient(SwfFillStyle fillStyle);
}
