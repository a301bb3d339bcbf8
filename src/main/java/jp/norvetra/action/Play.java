/*
 * Sets the running clip's playing flag. The value stack is not touched, and no frame change
 * happens here.
 */
package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class Play extends BaseAction {
	public final static Play INSTANCE = new Play();

	private Play() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		actionFrame.target.playing = true;
	}
}
