/*
 * Pops a variable path and resolves it into a clip and a variable name relative to the frame's
 * clip. It pushes that variable's value, or an empty string when no clip or value is found.
 */
package jp.norvetra.action;

import jp.telravan.player.script.ActionFrame;
import jp.b.a.render.MovieClip;
import jp.b.a.render.MovieClipAndName;
import jp.b.a.render.RenderContext;
import jp.telravan.value.Value;
import jp.telravan.value.ValueStack;

public class ActionGetVariable extends BaseAction {

    /**
     * シングルトンインスタンス.
     */
    public static final ActionGetVariable INSTANCE = new ActionGetVariable();

    private ActionGetVariable() {

    }

    @Override
    public void execute(final RenderContext context, final ActionFrame tag, final ValueStack stack) {
        final String varName = stack.popText(context);
        final MovieClipAndName var = context.engine.actionRunner.resolveVariable(context, tag.target, varName);
        final MovieClip mc = var.getMovieClip();
        final String resolved = var.getVariableName();
        // Both fields are read out before the pair is handed to the path cache, so nothing below
        // touches var.
        context.pathCache.give(var);

        Value obj = null;
        if (mc != null) {
            // A lookup that lands on the null layer reads the root layer's variables instead.
            obj = (mc == context.nullLayer ? context.rootLayer : mc).variables.get(resolved);
        }
        if (obj != null) {
            stack.pushValue(obj);
        } else {
            // 見つからない場合は空文字を返す
            stack.pushString("");
        }
    }
}
