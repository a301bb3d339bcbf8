/*
 * Plays and stops background music on request from page script. getScript defines
 * window.<resetClient()>.bgm.play, playMulti and stop. Each of these navigates to
 * getScheme()://getPath() with a fragment such as type=play&name=…&volume=…&loop=…. The registry
 * parses that fragment and passes it to execute, which drives the BgmPlayer singleton.
 */
package jp.obdelor.webqroom.jsbridge;

import android.util.Log;

import java.util.Map;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.BgmPlayer;

public class BgmCommand extends BasePlugin {
   private static String TAG2 = BgmCommand.class.getSimpleName();

   @Override
   public String getPath() {
      return "/bgm";
   }

   @Override
   public String getScript() {
      // The namespace object is created only when absent, but its bgm member is always replaced.
      // Names and values are concatenated into the URL as they are, without encoding, and play
      // sends loop=1.0 when the caller omits it.
      return "" +
         "if (!window." + resetClient() + ") {" +
         "window." + resetClient() + "={};" +
         "}" +
         "window." + resetClient() + ".bgm={};" +

         // 1つ再生
         "window." + resetClient() + ".bgm.play = function(name,volume,loop) {" +
         "  if (typeof volume  === 'undefined') {volume=1.0}" +
         "  if (typeof loop    === 'undefined') {loop=1.0}" +
         "  location.href='" + getScheme() + "://" + getPath() + "#type=play&name=' + name + '&volume=' + volume + '&loop=' + loop;" +
         "};" +

         // 複数再生
         "window." + resetClient() + ".bgm.playMulti = function(name, name2, volume) {" +
         "  if (typeof volume  === 'undefined') {volume=1.0}" +
         "  location.href='" + getScheme() + "://" + getPath() + "#type=playMulti&name=' + name + ',' + name2 + '&volume=' + volume;" +
         "};" +

         // 停止
         "window." + resetClient() + ".bgm.stop = function() {" +
         "  location.href='" + getScheme() + "://" + getPath() + "#type=stop';" +
         "};";
   }

   @Override
   public void execute(BaseGameActivity activity, Map<String, String> params) {

      // typeを取得
      String type = params.get("type");
      if (type == null || type.length() == 0) {
         // typeが無ければなにもしない
         return;
      }
      // BGM名を取得
      String name = params.get("name");
      // 音量を取得
      float f_volume = 1.0f;
      // Volume stays 1.0 when the parameter is absent, empty or not a number; a parse failure is
      // only logged.
      String s_volume = params.get("volume");
      if (s_volume != null && s_volume.length() > 0) {
         try {
            f_volume = Float.parseFloat(s_volume);
         } catch (NumberFormatException e) {
            Log.e(TAG2, "Volume parse error");
         }
      }
      // ループ回数を取得
      int i_loop = 0;
      // Loop is parsed as a float and truncated to int, so '1.0' gives 1 and '2.7' gives 2. When
      // it is absent, empty or unparseable it stays 0.
      String s_loop = params.get("loop");
      if (s_loop != null && s_loop.length() > 0) {
         try {
            i_loop = (int) Float.parseFloat(s_loop);
         } catch (NumberFormatException e) {
            Log.e(TAG2, "Loop parse error");
         }
      }

      BgmPlayer player = BgmPlayer.getInstance();

      // stop takes precedence and ignores name. Every type other than stop and playMulti, not just
      // play, falls through to playBgm.
      if (type.equals("stop")) {
         player.stopAll();
         return;
      }
      if (type.equals("playMulti")) {
         if (name != null && name.length() != 0) {
            // The name is split on commas, so playMulti('a','b') sends 'a,b' and the player gets
            // ['a','b']. A missing or empty name does nothing.
            player.playPlaylist(activity, name.split(","), f_volume);
         }
         return;
      }

      if (name != null && name.length() != 0) {
         player.playBgm(activity, name, f_volume, i_loop);
      }
   }
}
