/*
 * Pops two numbers and pushes 1 when they are numerically equal, otherwise 0.
 */
package jp.norvetra.action;

import jp.telravan.player.script.ActionFrame;
import jp.b.a.render.RenderContext;
import jp.telravan.value.ValueStack;

public class ActionTrueIfEqual extends BaseAction {

    /**
     * シングルトンインスタンス.
     */
    public static final ActionTrueIfEqual INSTANCE = new ActionTrueIfEqual();

    private ActionTrueIfEqual() {
    }

    @Override
    public void execute(final RenderContext context, final ActionFrame tag, final ValueStack stack) {
        final double y = stack.popNumber();
        final double x = stack.popNumber();
        // Double equality applies: NaN never equals itself and pushes 0, while 0 and -0 compare
        // equal.
        stack.pushNumber(x == y ? 1 : 0);
    }

}
