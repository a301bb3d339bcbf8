/*
 * Replaces the top stack entry with the numeric code of the first character of its text; for
 * example "AB" gives 65.
 */
package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class CharAt extends BaseAction {
	public final static CharAt INSTANCE = new CharAt();

	private CharAt() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		final String text = valueStack.getText(context, valueStack.size() - 1);
		// Empty text gives 0. Only index 0 is read, so longer text still yields just its first
		// character.
		valueStack.setNumber(valueStack.size() - 1, text.length() == 0 ? 0 : text.charAt(0));
	}
}
