/*
 * Unconditional jump: execute shifts the frame's action index by the stored offset.
 */
package jp.norvetra.action;

import jp.telravan.player.script.ActionFrame;
import jp.b.a.render.RenderContext;
import jp.telravan.value.ValueStack;

public class ActionBranch extends AbstractSizedAction {

    public ActionBranch(final short value) {
        super(value);
    }

    @Override
    public void execute(final RenderContext context, final ActionFrame tag, final ValueStack stack) {
        // The offset is reduced by one, so a value of 3 raises index by 2 before the caller moves
        // on.
        tag.index += getValue() - 1;
    }
}
