/*
 * Delegates entirely to ValueStack.compareTop, passing the render context along; the stateless
 * action is used through its single shared INSTANCE.
 */
package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class StringEquals extends BaseAction {
	public final static StringEquals INSTANCE = new StringEquals();

	private StringEquals() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		valueStack.compareTop(context);
	}
}
