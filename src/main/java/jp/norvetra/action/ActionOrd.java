/*
 * Replaces the top stack entry, in place, with the character code of the first character of its
 * text form.
 */
package jp.norvetra.action;

import jp.telravan.player.script.ActionFrame;
import jp.b.a.render.RenderContext;
import jp.telravan.value.ValueStack;

public class ActionOrd extends BaseAction {

    /**
     * シングルトンインスタンス.
     */
    public static final ActionOrd INSTANCE = new ActionOrd();

    private ActionOrd() {

    }

    @Override
    public void execute(final RenderContext context, final ActionFrame tag, final ValueStack stack) {
        final String text = stack.getText(context, stack.size() - 1);
        // An empty string yields 0; "AB" yields 65, since only the first UTF-16 unit is used.
        stack.setNumber(stack.size() - 1, text.isEmpty() ? 0 : text.charAt(0));
    }

}
