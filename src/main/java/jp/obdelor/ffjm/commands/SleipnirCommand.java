package jp.obdelor.ffjm.commands;

import java.util.Map;

import jp.telravan.TouchConfig;
import jp.telravan.player.util.StringUtils;
import jp.obdelor.ffjm.Ffjm;
import jp.obdelor.ffjm.SwfPlayerView;
import jp.obdelor.webqroom.BaseGameActivity;

public class SleipnirCommand extends BaseCommand {
  private SwfPlayerView player;

  @Override
  public String getPath() {
    return "/sleipnir";
  }

  @Override
  public String getScript() {
    StringBuilder script = new StringBuilder();
    // window.sleipnir is replaced outright each time the script runs, while the other commands
    // keep an existing ffjm object.
    script.append("window.sleipnir={};")
    .append("window.sleipnir.play=")
    .append("function(swf, next, error){var url='")
    .append(getScheme()).append("://").append(getPath()).append('#')
    .append("swf='+encodeURIComponent(swf);")
    .append("if(next){url+='&next='+encodeURIComponent(next);}")
    .append("if(error){url+='&error='+encodeURIComponent(error);}")
    .append("location.href=url;};");
    return script.toString();
  }

  @Override
  public void attach(BaseGameActivity activity) {
    super.attach(activity);
    // execute() uses this player, so attach must run before any command arrives.
    player = ((Ffjm) activity.getGameConfig()).getSwfPlayer();
  }

  @Override
  public void execute(BaseGameActivity activity, Map<String, String> params) {
    String base = activity.getGameConfig().getBaseUrl();
    String swfUrl = StringUtils.resolveUrl(params.get("swf"), base);
    String nextUrl = StringUtils.resolveUrl(params.get("next"), base);
    String errorPage = StringUtils.resolveUrl(params.get("error"), base);
    TouchConfig config = new TouchConfig();
    player.play(swfUrl, config, nextUrl, errorPage);
  }
}
