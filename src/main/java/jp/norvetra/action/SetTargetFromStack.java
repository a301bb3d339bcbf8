/*
 * Pops a clip path and makes the clip it names the running target of the action frame. Later
 * actions in the frame then act on that clip. An unresolvable path falls back to the context's
 * null layer and is logged, so the target is never left null.
 */
package jp.norvetra.action;

import jp.telravan.Logger;
import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class SetTargetFromStack extends BaseAction {
	private static final Logger log = new Logger();
	public static final SetTargetFromStack INSTANCE = new SetTargetFromStack();

	private SetTargetFromStack() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {

		final String targetName = valueStack.popText(context);

		// The path is resolved from the frame's root clip, not from the current target.
		actionFrame.target = context.engine.actionRunner.resolveTarget(context, actionFrame.root, targetName);
		// some movie is error of target settings.
		if (actionFrame.target == null) {
			actionFrame.target = context.nullLayer;
			log.logError("[SetTarget2] illegal movie clip path: " + targetName + ", " + actionFrame.target);
		}
	}
}
