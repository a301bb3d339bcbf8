/*
 * Pops two strings and pushes 1.0 if the lower one sorts before the top one, else 0.0.
 */
package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class StringLess extends BaseAction {
	public final static StringLess INSTANCE = new StringLess();

	private StringLess() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		final String value2 = valueStack.popText(context);
		final String value1 = valueStack.popText(context);

		// String.compareTo orders by UTF-16 code units, so "apple" before "banana" gives 1.0, and
		// "a" before "B" gives 0.0.
		valueStack.pushNumber(value1.compareTo(value2) < 0 ? 1.0 : 0.0);
	}
}
