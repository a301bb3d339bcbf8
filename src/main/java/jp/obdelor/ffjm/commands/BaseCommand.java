/*
 * Base for the ffjm page commands: it fixes the scheme and the script namespace to "ffjm", and
 * attach does nothing by default.
 */
package jp.obdelor.ffjm.commands;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.jsbridge.ScriptCommandHandler;

public abstract class BaseCommand implements ScriptCommandHandler {
  String gameName = "ffjm";

  public String getGameName() {
    return gameName;
  }

  @Override
  public String getScheme() {
    return "ffjm";
  }

  @Override
  public void attach(BaseGameActivity activity) {
  }
}
