/*
 * Replaces the top number with 1 if it is zero and with 0 otherwise, keeping the stack size.
 */
package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class Not extends BaseAction {
	public final static Not INSTANCE = new Not();

	private Not() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		final double value1 = valueStack.peekNumber();

		// NaN maps to 0 because NaN == 0 is false.
		valueStack.setNumber(valueStack.size() - 1, value1 == 0 ? 1 : 0);
	}
}
