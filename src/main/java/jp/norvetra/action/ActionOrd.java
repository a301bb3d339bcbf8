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
        stack.setNumber(stack.size() - 1, stack.getText(context, stack.size() - 1).charAt(0));
    }

}
