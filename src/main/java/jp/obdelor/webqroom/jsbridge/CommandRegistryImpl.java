/*
 * Keeps script command handlers in a two-level map, scheme first and then path, and routes command
 * URLs to them. register fills the map. attachAll then sets up each handler's script for injection
 * into bridge pages and calls that handler's attach. dispatch parses a URL, picks the handler by
 * scheme and path, and passes it the parsed fragment. A handler registered after attachAll is
 * neither injected nor attached until attachAll runs again.
 */
package jp.obdelor.webqroom.jsbridge;

import android.net.Uri;
import android.webkit.WebView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.LoadingWebViewClient;

public class CommandRegistryImpl implements CommandRegistry {

   /** 静的コマンド登録Map。スキーマをキーとし、Map(パスをキーし、ScriptCommandHandlerが対応する。  */
   private Map<String, Map<String, ScriptCommandHandler>> mHandlers = new HashMap<String, Map<String, ScriptCommandHandler>>();

   private BaseGameActivity mHost;

   public CommandRegistryImpl(BaseGameActivity host) {
      mHost = host;
   }

   @Override
   public void register(ScriptCommandHandler spcmd) {
      register(spcmd.getScheme(), spcmd.getPath(), spcmd);
   }

   @Override
   public void register(String scheme, String path, ScriptCommandHandler spcmd) {
      Map<String, ScriptCommandHandler> pathmap = mHandlers.get(scheme);
      if (pathmap == null) {
         pathmap = new HashMap<String, ScriptCommandHandler>();
         mHandlers.put(scheme, pathmap);
      }
      // A second handler with the same scheme and path replaces the first.
      pathmap.put(path, spcmd);
   }

   @Override
   public void attachAll(BaseGameActivity mWvObj) {
      Collection<Map<String, ScriptCommandHandler>> maps = mHandlers.values();
      // HashMap iteration has no fixed order, so handlers are injected and attached in no
      // guaranteed sequence.
      for (Map<String, ScriptCommandHandler> pathtospc : maps) {
         Collection<ScriptCommandHandler> values = pathtospc.values();
         for (ScriptCommandHandler scriptCommandHandler : values) {
            injectScript(scriptCommandHandler);
            scriptCommandHandler.attach(mWvObj);
         }
      }
   }

   private void injectScript(final ScriptCommandHandler scriptCommandHandler) {
      final String script = scriptCommandHandler.getScript();
      if (script == null || script.length() <= 0) {
         return;
      }

      mHost.getGameView().setPageListener(new LoadingWebViewClient.PageHook() {
         @Override
         public void onPageFinished(WebView webView, String url) {
            // Injection happens on a finished page load, and only when the game config accepts
            // that URL as a bridge page.
            if (mHost.getGameConfig().isBridgePage(url)) {
               webView.loadUrl("javascript:" + script);
            }
         }
      });
   }

   @Override
   public void dispatch(String url) throws ShareException {
      // A URL built as scheme + "://" + "/bgm" has an empty authority, so getPath yields "/bgm",
      // which matches the handler's getPath. The arguments travel in the fragment.
      Uri uri = Uri.parse(url);
      String scheme = uri.getScheme();
      String path = uri.getPath();
      Map<String, String> fmap = parseQuery(uri.getEncodedFragment());
      ScriptCommandHandler spcmd = findHandler(scheme, path);
      if (spcmd == null) {
         // An unknown scheme or path is reported as a ShareException that carries the whole URL.
         throw new ShareException(url);
      }
      spcmd.execute(mHost, fmap);
   }

   private ScriptCommandHandler findHandler(String scheme, String path) {
      Map<String, ScriptCommandHandler> pathmap = mHandlers.get(scheme);
      if (pathmap == null) {
         return null;
      }
      return pathmap.get(path);
   }

   protected Map<String, String> parseQuery(String query) {
      Map<String, String> map = new HashMap<String, String>();
      if (query == null || query.length() <= 0) {
         return map;
      }

      // Each pair is split on its first '=', so a value may itself contain '='. Pairs without '='
      // or with an empty value are dropped, and a repeated key keeps its last value. Example:
      // 'type=play&name=a%20b&volume=' gives {type=play, name=a b}.
      for (String eqparts : query.split("&")) {
         String[] parts = eqparts.split("=", 2);
         if (parts.length == 2 && parts[1].length() > 0) {
            map.put(Uri.decode(parts[0]), Uri.decode(parts[1]));
         }
      }

      return map;
   }

   @Override
   public Collection<String> getPaths() {
      // Returns the scheme keys, not the paths, as a live view of the map's key set.
      return mHandlers.keySet();
   }

}
