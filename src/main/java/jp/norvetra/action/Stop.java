/*
 * Clears the running clip's playing flag, leaving its current frame and the value stack unchanged.
 */
package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class Stop extends BaseAction {
	public final static Stop INSTANCE = new Stop();

	private Stop() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		actionFrame.target.playing = false;
	}
}
