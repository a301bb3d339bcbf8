package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class ToString extends BaseAction {
	public final static ToString INSTANCE = new ToString();

	private ToString() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		valueStack.compareTop(context);
	}
}
