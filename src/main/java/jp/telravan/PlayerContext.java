package jp.telravan;

import android.util.SparseArray;

import jp.telravan.parse.BitmapCache;
import jp.telravan.parse.Canvas2;
import jp.telravan.player.render.canvas.Canvas;
import jp.telravan.shape.DisplayTag;

public interface PlayerContext {

	public Canvas2 getStage();

	public Canvas getCanvas();

	public BitmapCache getFontTable();

	public SparseArray<DisplayTag> getShapeCache();

}
