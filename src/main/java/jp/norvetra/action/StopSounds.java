/*
 * Logs an error line and otherwise leaves the stack and all clip state unchanged.
 */
package jp.norvetra.action;

import jp.telravan.Logger;
import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class StopSounds extends BaseAction {
	private static final Logger log = new Logger();
	public static final StopSounds INSTANCE = new StopSounds();

	private StopSounds() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		// No operands are taken from the stack.
		log.logError("[StopSoundsAction] Unimplemented");
	}
}
