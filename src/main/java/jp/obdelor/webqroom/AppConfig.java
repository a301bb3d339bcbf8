/*
 * Per-region app settings: the locale, the drawable ids for the splash, buttons, coins and logo,
 * and an SDK factory class name.
 */
package jp.obdelor.webqroom;

import java.util.Locale;

/**
 * 地域ごとのアプリ設定。{@link RegionRegistry} が地域から選びます。
 */
public interface AppConfig {
    Locale getLocale();

    int getSplashResId();

    int getCloseButtonResId();

    int getCoinBlueResId();

    int getCoinWhiteResId();

    int getCommunityButtonResId();

    int getLogoResId();

    String getSdkFactoryClassName();
}
