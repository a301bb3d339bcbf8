package jp.obdelor.ffjm.commands;

import java.util.Map;

import jp.obdelor.ffjm.SoundPackManager;
import jp.obdelor.webqroom.BaseGameActivity;

public class SoundPackageCommand extends BaseCommand {
  @Override
  public String getPath() {
    return "/sound_package";
  }

  @Override
  public String getScript() {
    // soundPackage is set to a new object each time the script runs, which drops anything set on
    // it before.
    return "if (!window." + getGameName() + ") {" +
    "window." + getGameName() + "={};}" +
    "window." + getGameName() + ".soundPackage={};" +
    "window." + getGameName() + ".soundPackage.download = function() {" +
    "  location.href='" + getScheme() + "://" + getPath() + "#" + "type=download';};" +
    "window." + getGameName() + ".soundPackage.delete =   function() {" +
    "  location.href='" + getScheme() + "://" + getPath() + "#" + "type=delete';};";
  }

  @Override
  public void execute(BaseGameActivity activity, Map<String, String> params) {
    String type = params.get("type");
    // A missing, empty or unknown type does nothing.
    if (type == null || type.length() == 0) {
      return;
    }
    if (type.equals("download")) {
      SoundPackManager.startDownload(activity);
    } else if (type.equals("delete")) {
      SoundPackManager.startDelete(activity);
    }
  }
}
