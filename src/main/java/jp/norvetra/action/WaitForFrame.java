/*
 * Keeps a frame number and a skip count from its operands. Execute only logs an error and leaves
 * the stack and playback untouched.
 */
package jp.norvetra.action;

import jp.telravan.Logger;
import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class WaitForFrame extends BaseAction {
	private static final Logger log = new Logger();

	public final int frame;
	/**
	 * Filled from the constructor's jumpCount parameter.
	 */
	public final short skipCount;

	public WaitForFrame(final int frame, final short jumpCount) {
		this.frame = frame;
		this.skipCount = jumpCount;
	}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		log.logError("[WaitForFrameAction] Unimplemented");
		// ignore.
	}
}
