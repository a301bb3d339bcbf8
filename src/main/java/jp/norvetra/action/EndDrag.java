/*
 * Ends any drag in progress by detaching the context's drag state and logs an info line. The value
 * stack is not touched.
 */
package jp.norvetra.action;

import jp.telravan.Logger;
import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class EndDrag extends BaseAction {
	private static final Logger log = new Logger();
	public final static EndDrag INSTANCE = new EndDrag();

	private EndDrag() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		context.dragState.detach();
		log.logInfo("[EndDrag]");
	}
}
