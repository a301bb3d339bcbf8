/*
 * Same as the stack form, but the path is fixed at construction and nothing is popped.
 */
package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class SetTargetLiteral extends BaseAction {
	/**
	 * Path resolved from the frame's root clip on every execute.
	 */
	public final String path;

	public SetTargetLiteral(final String target) {
		this.path = target;
	}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		actionFrame.target = context.engine.actionRunner.resolveTarget(context, actionFrame.root, path);
		// some movie is error of target settings.
		if (actionFrame.target == null) {
			// The unresolved case falls back to the null layer without logging.
			actionFrame.target = context.nullLayer;
		}
	}
}
