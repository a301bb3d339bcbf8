/*
 * Pops the right operand, then the left, and pushes 1 when left is less than right, else 0.
 */
package jp.norvetra.action;

import jp.telravan.player.script.ActionFrame;
import jp.b.a.render.RenderContext;
import jp.telravan.value.ValueStack;

public class ActionLess extends BaseAction {

    /**
     * シングルトンインスタンス.
     */
    public static final ActionLess INSTANCE = new ActionLess();

    private ActionLess() {
    }

    @Override
    public void execute(final RenderContext context, final ActionFrame tag, final ValueStack stack) {
        // Pushing 3 then 5 gives r = 5 and l = 3, so 1 is pushed. NaN on either side pushes 0.
        final double r = stack.popNumber();
        final double l = stack.popNumber();
        stack.pushNumber(l < r ? 1 : 0);
    }

}
