/*
 * Contract for one script action, run against the render context, the current action frame and the
 * value stack shared by all actions.
 */
package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

/**
 * Interface for ActionScript action
 */
public interface Action {
	void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack);
}
