/*
 * Replaces the top number with a one-character string.
 */
package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class CharFromCode extends BaseAction {
	public final static CharFromCode INSTANCE = new CharFromCode();

	private CharFromCode() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		// The double is narrowed to char, which drops the fraction; for example 65.9 gives "A".
		// The stack size does not change.
		valueStack.setString(valueStack.size() - 1, new String(new char[] { (char)(valueStack.getNumber(valueStack.size() - 1)) }));
	}
}
