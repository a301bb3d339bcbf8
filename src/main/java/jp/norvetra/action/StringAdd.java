/*
 * Delegates entirely to ValueStack.concatTop; having no fields, the action keeps no state, so one
 * shared INSTANCE serves all uses.
 */
package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class StringAdd extends BaseAction {
	public final static StringAdd INSTANCE = new StringAdd();

	private StringAdd() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		valueStack.concatTop();
	}
}
