/*
 * Assigns a variable. It pops a value and a possibly qualified name, then resolveVariable splits
 * the name into an owning clip and a bare variable name. The split result goes back to the path
 * cache once both parts are read. The value is then stored in that clip's variables. An unresolved
 * clip drops the value and logs.
 */
package jp.norvetra.action;

import jp.telravan.Logger;
import jp.b.a.render.MovieClip;
import jp.b.a.render.MovieClipAndName;
import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.Value;
import jp.telravan.value.ValueStack;

public class SetVariable extends BaseAction {
	private static final Logger log = new Logger();
	public static final SetVariable INSTANCE = new SetVariable();

	private SetVariable() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {

		// Pop order is the value (top), then the variable name beneath it.
		final Value value = valueStack.popValue();
		final String variableName = valueStack.popText(context);

		final MovieClipAndName movieYResult = context.engine.actionRunner.resolveVariable(context, actionFrame.target, variableName);
		final MovieClip target = movieYResult.getMovieClip();
		final String name = movieYResult.getVariableName();
		// Both parts are copied out before the result is given back.
		context.pathCache.give(movieYResult);

		if (target == null) {
			// The value is not stored, so it is given back to the cache. On success it is put in
			// the map as-is and not given back.
			context.bitmapCache.give(value);
			log.logError("[SetVariable] target is null: base mc=[" + actionFrame.target + "], vname=" + variableName + ", evaluated=[" + movieYResult + "], name=" + name + ", value=" + value + ", pc=" + actionFrame.index + "< " + this);
			return;
		}
		// a root clip's variables are written to the root layer.
		(target.isRoot ? context.rootLayer : target).variables.put(name, value);
	}
}
