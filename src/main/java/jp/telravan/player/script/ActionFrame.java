/*
 * Cursor for running an action list: a fixed root clip, a changeable target clip and the current
 * action index.
 */
package jp.telravan.player.script;

import jp.b.a.render.MovieClip;

public class ActionFrame {

	public final MovieClip root;

	public MovieClip target;

	public int index;

	public ActionFrame(final MovieClip root, final MovieClip target,
			final int index) {
		this.root = root;
		this.target = target;
		this.index = index;
	}

}
