/*
 * Pops the top value, writes it to the log at error level with a "trace:" prefix, and then gives
 * it back to the bitmap cache.
 */
package jp.norvetra.action;

import jp.telravan.Logger;
import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.value.Value;
import jp.telravan.value.ValueStack;

public class Trace extends BaseAction {
	private static final Logger log = new Logger();
	public final static Trace INSTANCE = new Trace();

	private Trace() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame actionFrame, final ValueStack valueStack) {
		final Value value = valueStack.popValue();
		log.logError("trace:" + value);
		// Given back only after logging, because the log line reads it.
		context.bitmapCache.give(value);
	}
}
