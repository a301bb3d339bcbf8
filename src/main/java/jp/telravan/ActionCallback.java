/*
 * Interface whose one method takes a render context, an action frame, a command name and its
 * argument strings, and returns a boolean.
 */
package jp.telravan;

import java.util.List;

import jp.b.a.render.RenderContext;
import jp.telravan.player.script.ActionFrame;

public interface ActionCallback {
	public boolean handleCommand(RenderContext ctx, ActionFrame region, String cmd, List<String> args);
}
