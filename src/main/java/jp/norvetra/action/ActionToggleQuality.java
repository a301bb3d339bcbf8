/*
 * Executing it only writes an error line to the log; context, frame and stack are left untouched.
 * The private constructor leaves the shared INSTANCE as the only object.
 */
package jp.norvetra.action;

import jp.telravan.Logger;
import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class ActionToggleQuality extends BaseAction {
	private static final Logger log = new Logger();
	public static final ActionToggleQuality INSTANCE = new ActionToggleQuality();

	private ActionToggleQuality() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		log.logError("[WaitForFrame2Action] Unimplemented");
		// ignore.
	}
}
