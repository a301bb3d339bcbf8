/*
 * Pops a count, a 1-based start index and a text, then pushes the part chosen by
 * TextUtils2.truncateText.
 */
package jp.norvetra.action;

import jp.telravan.TextUtils2;
import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class SubString extends BaseAction {
	public final static SubString INSTANCE = new SubString();

	private SubString() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {

		final int count = (int)valueStack.popNumber();
		// Converted to 0-based; for example index 2 with count 3 passes 1 and 3.
		int index = (int)valueStack.popNumber() - 1;
		final String value = valueStack.popText(context);

		if (index < 0) {
			index = 0;
		}
		// Indices below 1 are clamped to the start, and the result is capped at the width measured
		// for the text.
		index = Math.min(index, TextUtils2.measureWidth(value));

		// A negative count means the rest of the text, taken as the measured width.
		final int len2 = count < 0 ? TextUtils2.measureWidth(value) : count;

		valueStack.pushString(TextUtils2.truncateText(value, index, len2));
	}
}
