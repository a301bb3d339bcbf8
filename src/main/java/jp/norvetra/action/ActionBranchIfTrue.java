/*
 * Conditional jump: pops a number and, when it is nonzero, shifts the frame's action index by the
 * stored offset minus one.
 */
package jp.norvetra.action;

import jp.telravan.player.script.ActionFrame;
import jp.b.a.render.RenderContext;
import jp.telravan.value.ValueStack;

public class ActionBranchIfTrue extends AbstractSizedAction {

    public ActionBranchIfTrue(final short value) {
        super(value);
    }

    @Override
    public void execute(final RenderContext context, final ActionFrame tag, final ValueStack stack) {
        // The condition is popped whether or not the jump is taken, and NaN counts as nonzero.
        if (stack.popNumber() != 0) {
            tag.index += getValue() - 1;
        }
    }
}
