/*
 * Singleton action that adds the top two stack numbers and leaves one result in their place.
 */
package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class Add extends BaseAction {
	public final static Add INSTANCE = new Add();

	private Add() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		final double value1 = valueStack.getNumber(valueStack.size() - 1);
		final double value2 = valueStack.getNumber(valueStack.size() - 2);

		// The sum goes into the lower slot and the top is then discarded, so the stack shrinks by
		// one; for example ...,2,3 becomes ...,5.
		valueStack.setNumber(valueStack.size() - 2, value1 + value2);
		valueStack.discard();
	}
}
