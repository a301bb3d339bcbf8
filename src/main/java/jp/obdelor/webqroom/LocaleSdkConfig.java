/*
 * Overrides DefaultConfig to name a v2 SDK factory class and to fix the locale to Locale.US.
 */
package jp.obdelor.webqroom;

import java.util.Locale;

public class LocaleSdkConfig extends DefaultConfig {

    @Override
    public String getSdkFactoryClassName() {
        return "jp.obdelor.webqroom.v2.sdk.V2SdkFactory";
    }

    @Override
    public Locale getLocale() {
        return Locale.US;
    }

}
