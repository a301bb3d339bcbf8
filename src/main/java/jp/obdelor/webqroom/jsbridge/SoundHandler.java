/*
 * Gives the page sound control. The script adds load, play and stop functions under the object
 * named by resetClient(), creating that object when it is absent, and each function navigates with
 * a type in the fragment. execute reads type, name and volume and drives the shared
 * SoundEffectManager.
 */
package jp.obdelor.webqroom.jsbridge;

import android.util.Log;

import java.util.Map;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.BuildConfig;
import jp.obdelor.webqroom.SoundEffectManager;

public class SoundHandler extends BasePlugin {

  private static String TAG = SoundHandler.class.getSimpleName();

  @Override
  public String getPath() {
    return "/sound";
  }

  @Override
  public String getScript() {
    StringBuilder sb = new StringBuilder();

    sb.append("   if (!window.");
    sb.append(this.resetClient()).append(") {");
    sb.append("window.").append(this.resetClient()).append("=");
    sb.append("{}; }");

    sb.append("window.").append(this.resetClient()).append(".sound={};");

    sb.append("window.").append(this.resetClient()).append(".sound.load = function() {");
    // Calling load('a','b') turns the array into the text a,b, so the fragment becomes
    // type=load&name=a,b, which execute splits on commas. A call with no names sends nothing.
    sb.append("  var names = Array.prototype.slice.call(arguments);");
    sb.append("  if (names.length > 0) {");
    sb.append("    location.href='").append(this.getScheme()).append("://").append(this.getPath());
    sb.append("#type=load&name=' + names;");
    sb.append("  }};");

    sb.append("window.").append(this.resetClient()).append(".sound.play = function(name,volume) {");
    // play uses a volume of 1.0 when none is given.
    sb.append("if (typeof volume === 'undefined') {volume=1.0}");
    sb.append("  location.href='").append(this.getScheme()).append("://").append(this.getPath());
    sb.append("#type=play&name=' + name + '&volume=' + volume;");
    sb.append("};");

    sb.append("window.").append(this.resetClient()).append(".sound.stop = function() {");
    sb.append("if (typeof volume === 'undefined') {volume=1.0}");
    sb.append("  location.href='").append(this.getScheme()).append("://").append(this.getPath());
    sb.append("#type=stop';");
    sb.append("};");

    return sb.toString();
  }

  @Override
  public void execute(BaseGameActivity activity, Map<String, String> params) {
    // A missing or empty type does nothing.
    String type = params.get("type");
    if (type == null || type.length() == 0) {
      return;
    }

    String name = params.get("name");
    float volume;
    // A missing, empty or unparseable volume becomes 1; a value of 0.5 gives 0.5f.
    String volumeStr = params.get("volume");
    if (volumeStr != null && volumeStr.length() > 0) {
      try {
        volume = Float.parseFloat(volumeStr);
      } catch (NumberFormatException e) {
        if (BuildConfig.DEBUG) {
          Log.d(TAG, "invalid volume format");
        }
        volume = 1f;
      }
    } else {
      volume = 1f;
    }

    SoundEffectManager mgr = SoundEffectManager.getInstance();
    if (type.equals("load")) {
      if (name != null && name.length() != 0) {
        mgr.loadSounds(activity, name.split(","));
      }
    } else if (type.equals("stop")) {
      mgr.stopAll();
    } else {
      mgr.playSound(activity, name, volume);
    }
  }
}
