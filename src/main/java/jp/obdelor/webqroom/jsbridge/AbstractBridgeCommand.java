/*
 * Base for bridge commands that supplies the shared sphybrid namespace and URL scheme, plus an
 * attach step that does nothing.
 */
package jp.obdelor.webqroom.jsbridge;

import jp.obdelor.webqroom.BaseGameActivity;

public abstract class AbstractBridgeCommand implements ScriptCommandHandler {

  public String getNamespace() {
    return "sphybrid";
  }

  @Override
  public String getScheme() {
    return "sphybrid";
  }

  @Override
  public void attach(BaseGameActivity game) {
    // do nothing
  }
}
