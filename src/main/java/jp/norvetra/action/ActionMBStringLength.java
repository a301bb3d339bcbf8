/*
 * Replaces the top stack slot, at index size() - 1, with the length peekTextLength reports for it,
 * so stack depth stays the same; one shared INSTANCE serves every use.
 */
package jp.norvetra.action;

import jp.telravan.player.script.ActionFrame;
import jp.b.a.render.RenderContext;
import jp.telravan.value.ValueStack;

public class ActionMBStringLength extends BaseAction {

    /**
     * シングルトンインスタンス.
     */
    public static final ActionMBStringLength INSTANCE = new ActionMBStringLength();

    private ActionMBStringLength() {
    }

    @Override
    public void execute(final RenderContext context, final ActionFrame tag, final ValueStack stack) {
        stack.setNumber(stack.size() - 1, stack.peekTextLength());
    }
}
