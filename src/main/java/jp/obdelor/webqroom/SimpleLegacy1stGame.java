/*
 * GameBase variant that takes a set of reserved paths out of bridge and internal handling. The
 * constructor splits the patterns from getReservedPaths into exact paths and prefixes, where a
 * prefix pattern ends with "*". isReservedPath then tests a URL's path against both lists.
 */
package jp.obdelor.webqroom;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * 旧第1世代フレームワークを使ったゲームのための基底クラスです。
 */
@SuppressWarnings("unused")
public abstract class SimpleLegacy1stGame extends GameBase {

    private static final String LOG_TAG2 = SimpleLegacy1stGame.class.getSimpleName();
    private static final String[] DEFAULT_PATTERNS = new String[] {
    		"/_bbsref",
    		"/_bbsref_*",
    		"/_reg_phone",
    		"/_reg_phone_*",
    		"/_cs_faq_top"
        };

    private String[] exactPaths;
    private String[] wildcardPrefixes;

    /**
     * 初期化処理。getReservedPathsの結果を解析してexactPathsとwildcardPrefixesに保管します。
     */
    public SimpleLegacy1stGame() {
        List<String> exactPaths2 = new ArrayList<String>();
        List<String> wildcardPrefixes2 = new ArrayList<String>();
        // getReservedPaths is called from the constructor, so an override runs before the
        // subclass's own fields are initialised and must not depend on them.
        for (String pattern : getReservedPaths()) {
            // Only a trailing "*" is a wildcard. "/_bbsref_*" stores the prefix "/_bbsref_", which
            // matches "/_bbsref_top", while "/_bbsref" matches only itself.
            if (pattern.endsWith("*")) {
                wildcardPrefixes2.add(pattern.substring(0, pattern.length() - 1));
            } else {
                exactPaths2.add(pattern);
            }
        }
        exactPaths = exactPaths2.toArray(new String[0]);
        wildcardPrefixes = wildcardPrefixes2.toArray(new String[0]);
    }

    protected String[] getReservedPaths() {
        return DEFAULT_PATTERNS;
    }

    /**
     * 予約パスのページはブリッジを組み込まず、内部ページとしても扱いません。
     */
    @Override
    public boolean isBridgePage(String url) {
        return super.isBridgePage(url) && !isReservedPath(url);
    }

    @Override
    public boolean isInternalUrl(String url) {
        return super.isInternalUrl(url) && !isReservedPath(url);
    }

    protected boolean isReservedPath(String url) {
        // getPath leaves out the query, so "/_cs_faq_top?x=1" still counts as reserved.
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        for (String exactPath : exactPaths) {
            if (path.equals(exactPath)) {
                return true;
            }
        }
        for (String prefix : wildcardPrefixes) {
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
