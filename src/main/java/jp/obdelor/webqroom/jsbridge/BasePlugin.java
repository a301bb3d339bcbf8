/*
 * Base for script plugins: supplies the scheme "webqroom" and, through resetClient, the window
 * object name; attach does nothing.
 */
package jp.obdelor.webqroom.jsbridge;

import jp.obdelor.webqroom.BaseGameActivity;

public abstract class BasePlugin implements ScriptCommandHandler {

    String appName = "webqroom";

    public String resetClient() {
        return appName;
    }

    @Override
    public void attach(BaseGameActivity activity) {
        // do nothing
    }

    @Override
    public String getScheme() {
        return "webqroom";
    }

}
