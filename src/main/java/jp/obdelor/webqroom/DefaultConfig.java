/*
 * Base AppConfig that supplies the shared splash layout, the close button, coin, community button
 * and logo drawables, and the SDK factory class name as a string. Region subclasses extend it,
 * override only the getters that differ and add the remaining AppConfig methods, such as the
 * locale.
 */
package jp.obdelor.webqroom;

public abstract class DefaultConfig implements AppConfig {

    @Override
    public int getSplashResId() {
        return R.layout.ralnevan_splash;

    }

    @Override
    public int getCloseButtonResId() {
        return R.drawable.ralnevan_close;

    }

    @Override
    public int getCoinBlueResId() {
        return R.drawable.ralnevan_coin_blue;

    }

    @Override
    public int getCoinWhiteResId() {
        return R.drawable.ralnevan_coin_white;

    }

    @Override
    public int getCommunityButtonResId() {
        return R.drawable.wq_community_button;
    }

    @Override
    public int getLogoResId() {
        return R.drawable.wq_logo;
    }

    @Override
    public String getSdkFactoryClassName() {
        return "jp.obdelor.webqroom.v1.sdk.V1SdkFactory";
    }
}
