/*
 * Pushes the milliseconds elapsed between the context's frame start time and the current
 * wall-clock time.
 */
package jp.norvetra.action;

import jp.telravan.player.script.ActionFrame;
import jp.b.a.render.RenderContext;
import jp.telravan.value.ValueStack;

public class ActionGetTime extends BaseAction {

    /**
     * シングルトンインスタンス.
     */
    public static final ActionGetTime INSTANCE = new ActionGetTime();

    private ActionGetTime() {
    }

    @Override
    public void execute(final RenderContext context, final ActionFrame tag, final ValueStack stack) {
        // This uses the system clock, so a clock change during a frame can make the result jump or
        // turn negative.
        stack.pushNumber(System.currentTimeMillis() - context.frameStartTime);
    }

}
