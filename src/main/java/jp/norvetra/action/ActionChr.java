/*
 * Converts the number on top of the stack, in place, into a one-character string.
 */
package jp.norvetra.action;

import jp.telravan.player.script.ActionFrame;
import jp.b.a.render.RenderContext;
import jp.telravan.value.ValueStack;

public class ActionChr extends BaseAction {

    /**
     * シングルトンインスタンス.
     */
    public static final ActionChr INSTANCE = new ActionChr();

    private ActionChr() {

    }

    @Override
    public void execute(final RenderContext context, final ActionFrame tag, final ValueStack stack) {
        // The double is cast to char, so the fraction is dropped: 65.9 becomes 'A'. The stack size
        // does not change.
        stack.setString(stack.size() - 1, new String(new char[]{(char) stack.getNumber(stack.size() - 1)}));
    }
}
