/*
 * Starts dragging a clip. It pops a path, a lock-center flag and a constraint flag, plus four
 * bounds numbers when constrained. It then attaches the resolved clip to the context's drag state
 * with optional bounds and a pointer offset.
 */
package jp.norvetra.action;

import jp.telravan.Logger;
import jp.telravan.Point;
import jp.b.a.render.MovieClip;
import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.b.a.swf.Bounds;
import jp.telravan.value.ValueStack;

public class StartDrag extends BaseAction {
	private static final Logger log = new Logger();
	public static final StartDrag INSTANCE = new StartDrag();

	private StartDrag() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {

		// pop stack
		final String targetName = valueStack.popText(context);
		// The target is resolved from the running clip, before the remaining operands are popped.
		final MovieClip target = context.engine.actionRunner.resolveTarget(context, actionFrame.target, targetName);
		final boolean lockCenter = (valueStack.popNumber() != 0);
		int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
		final double constraint = valueStack.popNumber();
		if (constraint != 0) {
			// The bounds are popped as y2, x2, y1, x1, so the script pushes them in the order x1,
			// y1, x2, y2.
			y2 = (int)valueStack.popNumber();
			x2 = (int)valueStack.popNumber();
			y1 = (int)valueStack.popNumber();
			x1 = (int)valueStack.popNumber();
		}

		// All operands are already popped, so a missing target leaves the stack in the same state
		// as a found one.
		if (target == null) {
			log.logError("[StartDrag] target not found: targetName=" + targetName);
		} else {
			final Point offset;
			// With lock-center the offset is zero, which puts the clip at the pointer.
			if (lockCenter) {
				offset = new Point();
			} else {
				final Point localMousePos = context.transformPoint(context.engine.touchHandler.getPosition());
				// The offset is the clip position minus the transformed pointer divided by 20; for
				// example x 50 and a pointer x of 600 give 50 - 30 = 20.
				offset = new Point(target.state.x - localMousePos.x / 20, target.state.y - localMousePos.y / 20);
			}
			// An unconstrained drag passes null bounds.
			context.dragState.attach(target, (constraint != 0) ? new Bounds(x1, y1, x2, y2) : null, offset);
			log.logInfo("[StartDrag] " + context.dragState);
		}
	}
}
