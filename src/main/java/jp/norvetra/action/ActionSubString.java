/*
 * Pops a length, a one-based start and a string, and pushes the substring clamped to the string's
 * bounds.
 */
package jp.norvetra.action;

import jp.telravan.player.script.ActionFrame;
import jp.b.a.render.RenderContext;
import jp.telravan.value.ValueStack;

public class ActionSubString extends BaseAction {

    /**
     * シングルトンインスタンス.
     */
    public static final ActionSubString INSTANCE = new ActionSubString();

    private ActionSubString() {
    }

    @Override
    public void execute(final RenderContext context, final ActionFrame tag, final ValueStack stack) {
        final int length = (int) stack.popNumber();
        // The start becomes zero-based, so a start of 1 means index 0.
        final int start = (int) stack.popNumber() - 1;
        String target = stack.popText(context);
        // 以下はFlashの仕様
        int startIndex = start < 0 ? 0 : Math.min(start, target.length());
        // The long cast keeps startIndex plus a huge length from overflowing int.
        int endIndex = length < 0 ? target.length() : (int) Math.min((long) startIndex + length, target.length());
        stack.pushString(target.substring(startIndex, endIndex));
    }

}
