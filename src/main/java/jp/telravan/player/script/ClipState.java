/*
 * Holds a clip, bounds and point with an active flag; attach stores all three and sets the flag,
 * while detach only clears it and leaves the references in place.
 */
package jp.telravan.player.script;

import jp.b.a.render.MovieClip;
import jp.b.a.swf.Bounds;
import jp.telravan.Point;

public class ClipState {

	public MovieClip movie;

	public Bounds layer;

	public Point context;

	private boolean active;

	public void attach(final MovieClip newMovie, final Bounds newLayer,
			final Point newContext) {
		movie = newMovie;
		layer = newLayer;
		context = newContext;
		active = true;
	}

	public void detach() {
		active = false;
	}

	public boolean isActive() {
		return active;
	}

}
