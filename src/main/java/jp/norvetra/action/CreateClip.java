/*
 * Duplicates a clip. It pops a depth, a new name and a source path, then resolves the source clip.
 * It copies the source's place object in the parent under the new name and depth. It makes a
 * duplicate of the clip visible and registers it at that depth. An unresolved source, or a source
 * without a parent, is only logged.
 */
package jp.norvetra.action;

import jp.telravan.Logger;
import jp.b.a.render.MovieClip;
import jp.b.a.render.PlaceObject;
import jp.b.a.render.Placement;
import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class CreateClip extends BaseAction {
	private static final Logger log = new Logger();
	public static final CreateClip INSTANCE = new CreateClip();

	private CreateClip() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {

		//duplicateMovieClip
		final int depth = (int)valueStack.popNumber();
		// Pop order is depth (top), then the clip name, then the destination path beneath it.
		final String clipName = valueStack.popText(context);
		final String destination = valueStack.popText(context);

		final MovieClip resolveClip = context.engine.actionRunner.resolveTarget(context, actionFrame.target, destination);
		final MovieClip parent = resolveClip != null ? resolveClip.parent : null;

		if (parent != null) {
			final PlaceObject base = parent.placeObjects.get(depth);

			// An earlier clone at the target depth is removed and replaced. Any other occupant at
			// that depth makes the whole call a no-op.
			if (base != null) {
				if (base.attachment.owner != null && base.attachment.owner.cloned) {
					parent.removePlaceObject(depth);
				} else {
					return;
				}
			}
			PlaceObject place = null;
			// Linear scan for the place object whose attachment owner is the source clip.
			for (int i = 0, size = parent.placeObjects.size(); i < size; i++) {
				final PlaceObject cursor = parent.placeObjects.valueAt(i);
				if (cursor.attachment.owner == resolveClip) {
					place = cursor;
					break;
				}
			}

			// duplicate place object
			place = place.copy();
			place.name = clipName;
			place.depth = depth;
			// The copy gets a new Placement, which is linked to the clone two lines below.
			place.attachment = new Placement();
			final MovieClip clone = resolveClip.duplicate(clipName, place);
			// The clone is forced visible whatever the source's visibility.
			clone.state.visible = 1;
			place.attachment.owner = clone;
			// Registers the copied place object under the requested depth in the parent.
			parent.placeObjects.put(depth, place);
		} else {
			log.logError("parent is null");
		}
	}
}
