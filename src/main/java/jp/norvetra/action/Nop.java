package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class Nop extends BaseAction {
	public final static Nop INSTANCE = new Nop();

	private Nop() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		valueStack.swapTop();
	}
}
