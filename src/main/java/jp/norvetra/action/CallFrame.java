/*
 * Runs another clip's frame actions in place. It pops a path, resolves it to a target clip and a
 * frame name, and looks up the frame number through the target's labels. Each action list of that
 * frame then runs with the target as the running clip. A missing clip, a removed clip or an
 * unknown frame is logged, and the method returns with only the path popped.
 */
package jp.norvetra.action;

import jp.telravan.Logger;
import jp.b.a.render.MovieClip;
import jp.b.a.render.MovieClipAndName;
import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class CallFrame extends BaseAction {
	private static final Logger log = new Logger();
	public static final CallFrame INSTANCE = new CallFrame();

	private CallFrame() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		final String frameYNameInfo = valueStack.popText(context);
		final MovieClipAndName movieYResult = context.engine.actionRunner.resolveVariable(
			context,
			actionFrame.target,
			frameYNameInfo
		);
		// The clip and the name are read out before the resolution result is given back to the
		// path cache.
		final MovieClip target = movieYResult.getMovieClip();
		final String frameName = movieYResult.getVariableName();
		context.pathCache.give(movieYResult);
		if (target == null) {
			log.logError("[Call] unable to call :" + frameYNameInfo + ", " + target + ", " + actionFrame.target);
			return;
		}

		// A clip whose unique ID is in the context's active-ID set is reported as removed and is
		// not called.
		if (context.activeIds.contains(target.uniqueID)) {
			log.logError("[Call] unable to call(removed) :" + frameYNameInfo + ", " + target + ", " + actionFrame.target);
			return;
		}

		final Integer frameNo = target.labels.lookupId(frameName, true);
		if (frameNo == null) {
			log.logError("[Call] unable to call(no-frame) :" + frameYNameInfo + ", " + target + ", " + actionFrame.target + ", frameName=" + frameName + ", frameNo=" + frameNo);
			return;
		}

		// The lists run one after another, in the order getDrawLists returns them.
		for (final Action[] actions : target.labels.getDrawLists(frameNo)) {
			context.engine.actionRunner.runActions(context, target, actions);
		}
	}
}
