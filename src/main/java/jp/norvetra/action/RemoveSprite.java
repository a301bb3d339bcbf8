/*
 * Pops one text value as a label and has the engine's action runner remove the sprite it names,
 * passing along the current frame's target.
 */
package jp.norvetra.action;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.ValueStack;

public class RemoveSprite extends BaseAction {
	public final static RemoveSprite INSTANCE = new RemoveSprite();

	private RemoveSprite() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {

		final String label = valueStack.popText(context);
		context.engine.actionRunner.removeSprite(context, actionFrame.target, label);
	}
}
