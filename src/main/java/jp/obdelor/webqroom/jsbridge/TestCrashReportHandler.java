/*
 * Lets the page trigger a deliberate crash: testCrashReport navigates to the bridge path, and
 * execute throws a RuntimeException every time it runs.
 */
package jp.obdelor.webqroom.jsbridge;

import java.util.Map;

import jp.obdelor.webqroom.BaseGameActivity;

public class TestCrashReportHandler extends BasePlugin {

  @Override
  public String getPath() {
    return "/test_crash_report";
  }

  @Override
  public String getScript() {
    StringBuilder sb = new StringBuilder();

    // Creates the object named by resetClient() if it is missing, before adding the function to
    // it.
    sb.append("if(").append("!window.").append(this.resetClient());
    sb.append("){");
    sb.append("window.").append(this.resetClient()).append("={};");
    sb.append("}");
    sb.append("window.").append(this.resetClient()).append(".testCrashReport=");
    sb.append("function(){location.href='").append(this.getScheme()).append("://").append(this
        .getPath()).append("';");
    sb.append("}");
    return sb.toString();
  }

  @Override
  public void execute(BaseGameActivity activity, Map<String, String> params) {
    throw new RuntimeException("Crash!!!");
  }
}
