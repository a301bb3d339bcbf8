/*
 * Handles an FSCommand2 call. It pops an argument count, then that many text values; the first is
 * the command name and the rest are its arguments. The optional listener from the render options
 * receives them. Afterwards -1 is pushed as the result and an error is logged on every call.
 */
package jp.norvetra.action;

import java.util.ArrayList;
import java.util.List;

import jp.telravan.Logger;
import jp.telravan.TextUtils2;
import jp.telravan.player.script.ActionFrame;
import jp.b.a.render.RenderContext;
import jp.telravan.value.ValueStack;

public class ActionFsCommand2 extends BaseAction {
    private static final Logger LOG = new Logger();

    /**
     * シングルトンインスタンス.
     */
    public static final ActionFsCommand2 INSTANCE = new ActionFsCommand2();

    private ActionFsCommand2() {
    }

    @Override
    public void execute(final RenderContext context, final ActionFrame frame, final ValueStack stack) {
        String command = null;
        final List<String> args = new ArrayList<String>();
        // A count of zero or less pops nothing more and leaves command null; a count of 3 pops the
        // command plus two arguments.
        final int argCount = (int) stack.popNumber();
        if (argCount > 0) {
            command = stack.popText(context);
            for (int i = 1; i < argCount; i++) {
                args.add(stack.popText(context));
            }
        }

        if (context.options.listener != null) {
            context.options.listener.handleCommand(context, frame, command, args);
        }

        // 現在のところ対応するFSCommand2は存在しない
        stack.pushNumber(-1);
        LOG.logError("[FSCommand2] unsupported FSCommand2 detected: [" + command + "][" + TextUtils2.join(args, "][") + "]");
    }
}
