/*
 * Holds a list of literal values given at construction and pushes them on every execute, in list
 * order, so the last element ends on top.
 */
package jp.norvetra.action;

import java.util.List;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.Value;
import jp.telravan.value.ValueStack;

public class PushValues extends BaseAction {
	public final List<Value> values;

	public PushValues(final List<Value> values) {
		this.values = values;
	}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		for (int i = 0, size = values.size(); i < size; i++) {
			// The stack receives the copy returned by context.bitmapCache.copy, not the list
			// element itself.
			valueStack.pushValue(context.bitmapCache.copy(values.get(i)));
		}
	}
}
