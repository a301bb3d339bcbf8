/*
 * Registers script command handlers by scheme and path, attaches them to a host activity, and
 * routes URLs to them.
 */
package jp.obdelor.webqroom.jsbridge;

import java.util.Collection;

import jp.obdelor.webqroom.BaseGameActivity;

public interface CommandRegistry {

   void register(ScriptCommandHandler spcmd);

   void register(String scheme, String path, ScriptCommandHandler spcmd);

   void attachAll(BaseGameActivity host);

   void dispatch(String url) throws ShareException;

   Collection<String> getPaths();

}
