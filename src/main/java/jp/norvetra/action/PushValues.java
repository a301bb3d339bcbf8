package jp.norvetra.action;

import java.util.List;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.Value2;
import jp.telravan.value.ValueStack;

public class PushValues extends BaseAction {
	public final List<Value2> values;

	public PushValues(final List<Value2> values) {
		this.values = values;
	}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		for (int i = 0, size = values.size(); i < size; i++) {
			valueStack.pushValue(context.bitmapCache.copy(values.get(i)));
		}
	}
}
