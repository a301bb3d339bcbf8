/*
 * Holds a parsed button's records, actions, conditional actions and tracking mode; placing the
 * button creates a new movie clip layer for it.
 */
package jp.telravan.shape;

import jp.norvetra.action.Action;
import jp.telravan.parse.ButtonRecord;
import jp.b.a.render.MovieClip;
import jp.b.a.render.PlaceObject;
import jp.b.a.render.RenderContext;
import jp.b.a.swf.Bounds;
import jp.b.a.swf.ButtonCondAction;
import jp.b.a.swf.ButtonTrackingMode;

public class ButtonTag extends Tag {

	public final ButtonRecord[] glyphs;
	public final Action[] buttonActions;
	public final ButtonCondAction[] records;
	public final ButtonTrackingMode matrix;

	public ButtonTag(int tagType, ButtonRecord[] glyphs, Action[] actions,
			ButtonCondAction[] records, ButtonTrackingMode matrix) {
		super(tagType);
		this.glyphs = glyphs;
		this.buttonActions = actions;
		this.records = records;
		this.matrix = matrix;
	}

	@Override
	public Bounds getBounds() {
		// Buttons report no bounds.
		return null;
	}

	@Override
	public void place(MovieClip parent, PlaceObject placeObject, boolean isInit, RenderContext context) {
		// A fresh layer is created for each placement and given the placement's settings. It is
		// then recorded as the owner of the placement's attachment.
		MovieClip inserted = context.createLayer(this, parent, placeObject,
				isInit);
		inserted.applyPlacement(placeObject);
		placeObject.attachment.owner = inserted;
	}
}
