/*
 * Discards the top stack entry and ignores its value; nothing else changes.
 */
package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class Pop extends BaseAction {
	public final static Pop INSTANCE = new Pop();

	private Pop() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		valueStack.discard();
	}
}
