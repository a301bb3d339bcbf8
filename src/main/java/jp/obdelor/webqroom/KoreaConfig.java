/*
 * Region config for Korea that swaps in Korean community button and logo drawables over the
 * DefaultConfig ones and reports Locale.KOREA.
 */
package jp.obdelor.webqroom;

import java.util.Locale;

public class KoreaConfig extends DefaultConfig {

    @Override
    public int getCommunityButtonResId() {
        return R.drawable.wq_community_button_kr;
    }

    @Override
    public int getLogoResId() {
        return R.drawable.wq_logo_kr;
    }

    @Override
    public Locale getLocale() {
        return Locale.KOREA;
    }
}
