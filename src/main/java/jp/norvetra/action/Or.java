/*
 * Pops two numbers and pushes 1.0 if either is non-zero, else 0, so the stack shrinks by one.
 */
package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class Or extends BaseAction {
	public final static Or INSTANCE = new Or();

	private Or() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		final double value1 = valueStack.popNumber();
		final double value2 = valueStack.popNumber();

		// A NaN operand counts as true, since NaN != 0 holds.
		valueStack.pushNumber((value1 != 0 || value2 != 0) ? 1.0 : 0);
	}
}
