/*
 * Multiplies the top two stack numbers in place: the product overwrites the second entry, then the
 * top entry is discarded.
 */
package jp.norvetra.action;

import jp.telravan.player.script.ActionFrame;
import jp.b.a.render.RenderContext;
import jp.telravan.value.ValueStack;

public class ActionMultiply extends BaseAction {

    /**
     * シングルトンインスタンス.
     */
    public static final ActionMultiply INSTANCE = new ActionMultiply();

    private ActionMultiply() {
    }

    @Override
    public void execute(final RenderContext context, final ActionFrame tag, final ValueStack stack) {
        // Working by index avoids a pop and push. With stack [2, 7], the slot holding 2 becomes 14
        // and discard removes 7, leaving [14].
        final double r = stack.getNumber(stack.size() - 1);
        final double l = stack.getNumber(stack.size() - 2);
        stack.setNumber(stack.size() - 2, l * r);
        stack.discard();
    }

}
