/*
 * Accessors for a shape builder, a command factory, a bitmap cache and an int-keyed DisplayTag
 * cache; morphToShape passes one to each StyledShape it builds.
 */
package jp.telravan;

import android.util.SparseArray;

import jp.telravan.parse.BitmapCache;
import jp.telravan.parse.ShapeBuilder;
import jp.b.a.f.command.CommandFactory;
import jp.telravan.shape.DisplayTag;

public interface PlayerContext {

	public ShapeBuilder getShapeBuilder();

	public CommandFactory getCommandFactory();

	public BitmapCache getBitmapCache();

	public SparseArray<DisplayTag> getShapeCache();

}
