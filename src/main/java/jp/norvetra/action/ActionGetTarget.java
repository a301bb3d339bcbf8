package jp.norvetra.action;

import jp.telravan.player.script.ActionFrame;
import jp.b.a.render.RenderContext;
import jp.telravan.value.ValueStack;

public class ActionGetTarget extends BaseAction {

    /**
     * シングルトンインスタンス.
     */
    public static final ActionGetTarget INSTANCE = new ActionGetTarget();

    private ActionGetTarget() {
    }

    @Override
    public void execute(final RenderContext context, final ActionFrame tag, final ValueStack stack) {
        stack.setNumber(stack.size() - 1, stack.peekTextLength());
    }
}
