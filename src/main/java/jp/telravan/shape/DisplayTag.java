/*
 * Contract for displayable definitions: each reports its tag type and bounds, places itself under
 * a parent clip, reads the text of a bound variable, renders given text, and converts itself to a
 * render effect.
 */
package jp.telravan.shape;

import jp.b.a.render.MovieClip;
import jp.b.a.render.PlaceObject;
import jp.b.a.render.RenderContext;
import jp.b.a.render.RenderEffect;
import jp.b.a.swf.Bounds;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;

public interface DisplayTag {

	int getTagType();

	Bounds getBounds();

	Bounds getBoundsWith(PlaceObject placeObject, RenderContext context);

	void place(MovieClip parent, PlaceObject placeObject, boolean isInit,
			RenderContext context);

	String getVariableName(RenderContext context, MovieClip movieClip);

	void render(RenderContext context, boolean stroked, SwfMatrix matrix,
			SwfColorTransform colorTransform, String text);

	RenderEffect toDisplayObject(SwfMatrix originalMatrix);

}
