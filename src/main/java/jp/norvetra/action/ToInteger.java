/*
 * Truncates the top number toward zero in place, for example 3.7 to 3 and -3.7 to -3.
 */
package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class ToInteger extends BaseAction {
	public final static ToInteger INSTANCE = new ToInteger();

	private ToInteger() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		// The int cast turns NaN into 0 and clamps values outside the int range.
		valueStack.setNumber(valueStack.size() - 1, (int)valueStack.getNumber(valueStack.size() - 1));
	}
}
