/*
 * Replaces the top stack entry with the number returned by peekLength. The stack size stays the
 * same.
 */
package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class GetLength extends BaseAction {
	public final static GetLength INSTANCE = new GetLength();

	private GetLength() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		valueStack.setNumber(valueStack.size() - 1, valueStack.peekLength());
	}
}
