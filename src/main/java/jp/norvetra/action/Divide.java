/*
 * Divides the second stack number by the top one and leaves one result in their place.
 */
package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class Divide extends BaseAction {
	public final static Divide INSTANCE = new Divide();

	private Divide() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		final double value1 = valueStack.getNumber(valueStack.size() - 1);
		final double value2 = valueStack.getNumber(valueStack.size() - 2);

		// A zero divisor stores the string "#ERROR" instead of a number; otherwise ...,6,3 becomes
		// ...,2.
		if (value1 == 0) {
			valueStack.setString(valueStack.size() - 2, "#ERROR");
		} else {
			valueStack.setNumber(valueStack.size() - 2, value2 / value1);
		}
		// Either way the top slot is then discarded, so the stack shrinks by one.
		valueStack.discard();
	}
}
