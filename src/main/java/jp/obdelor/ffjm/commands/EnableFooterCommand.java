package jp.obdelor.ffjm.commands;

import java.util.Map;

import jp.obdelor.ffjm.Ffjm;
import jp.obdelor.webqroom.BaseGameActivity;

import org.json.JSONException;

public class EnableFooterCommand extends BaseCommand {
  private static final String TAG = EnableFooterCommand.class.getSimpleName();

  @Override
  public String getPath() {
    return "/enable_game_footer";
  }

  @Override
  public String getScript() {
    return "if(!window." + getGameName() + "){" +
    "window." + getGameName() + "={};}" +
    "window." + getGameName() + ".enableGameFooter=function(){" +
    "setTimeout(function(){location.href='" +
    getScheme() + "://" + getPath() + "';" +
    "},100);}";
  }

  @Override
  public void execute(BaseGameActivity activity, Map<String, String> params) {
    // showGameFooter can throw JSONException, and it is caught here so it does not reach the
    // caller.
    try {
      Ffjm gameConfig = (Ffjm)activity.getGameConfig();
      gameConfig.showGameFooter();
    } catch (JSONException e) {
      // The footer is left as it is.
    }
  }
}
