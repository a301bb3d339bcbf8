/*
 * Stops the running clip and asks the engine to move it one frame forward, for example from frame
 * 4 to 5.
 */
package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class GotoNextFrame extends BaseAction {
	public final static GotoNextFrame INSTANCE = new GotoNextFrame();

	private GotoNextFrame() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		// Playing is cleared before the jump, so the clip stays on the new frame.
		actionFrame.target.playing = false;
		context.engine.gotoFrame(context, actionFrame.target, actionFrame.target.state.currentFrame + 1, false);
	}
}
