package jp.telravan.parse;

import android.graphics.Bitmap;

import java.util.List;

import jp.b.a.swf.SwfColor;
import jp.b.a.swf.SwfFillStyle;
import jp.b.a.swf.SwfMatrix;

public interface Canvas2 {

	PaintState currentState();

	void setStrokeWidth(float width);

	void moveTo2(float x, float y);

	void lineTo2(float x, float y);

	void curveTo2(float x0, float y0, float x1, float y1);

	void drawBitmap(Bitmap bitmap, SwfMatrix matrix);

	void setStyle(PaintState.Style style);

	Object render(List<PaintState> list);

	void drawGlyphs(SwfColor color, boolean useDevice);

	void setFont(SwfFillStyle fillStyle);
}
