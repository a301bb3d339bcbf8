/*
 * Keeps a skip count from its operand. Execute logs an error and removes the top stack entry, so
 * the stack shrinks by one, and nothing else is touched.
 */
package jp.norvetra.action;

import jp.telravan.Logger;
import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class WaitForFrame2 extends BaseAction {
	private static final Logger log = new Logger();

	/**
	 * Stored only; execute never reads it.
	 */
	public final short skipCount;

	public WaitForFrame2(final short skipCount) {
		this.skipCount = skipCount;
	}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		log.logError("[WaitForFrame2Action] Unimplemented");
		// the frame operand is consumed; the wait itself is ignored.
		valueStack.discard();
	}
}
