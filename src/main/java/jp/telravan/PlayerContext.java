package jp.telravan;

import android.util.SparseArray;

import jp.telravan.parse.BitmapCache;
import jp.telravan.parse.Canvas2;
import jp.b.a.f.command.CommandFactory;
import jp.telravan.shape.DisplayTag;

public interface PlayerContext {

	public Canvas2 getStage();

	public CommandFactory getCanvas();

	public BitmapCache getFontTable();

	public SparseArray<DisplayTag> getShapeCache();

}
