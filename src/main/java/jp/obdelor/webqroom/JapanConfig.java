/*
 * Region config for Japan that keeps every DefaultConfig resource and reports Locale.JAPAN.
 */
package jp.obdelor.webqroom;

import java.util.Locale;

public class JapanConfig extends DefaultConfig {

    @Override
    public Locale getLocale() {
        return Locale.JAPAN;
    }
}
