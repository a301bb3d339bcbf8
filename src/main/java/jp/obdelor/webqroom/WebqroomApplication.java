/*
 * Application that at startup loads the device config and creates the game host named in the
 * manifest. When a region config exists, it makes that region's locale the default and applies it
 * to resources. onConfigurationChanged reapplies the locale, so a system configuration change does
 * not replace it. getGameConfig and getAppConfig return null when startup could not produce them.
 */
package jp.obdelor.webqroom;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import jp.obdelor.webqroom.sdk.DeviceInfo;

@SuppressWarnings("unused")
public class WebqroomApplication extends Application {
	private WebQroomHost game;
	private AppConfig settings;

    private Locale locale;

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (locale != null) {
            newConfig.locale = locale;
            Locale.setDefault(locale);
            getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();
		final Context context = getApplicationContext();

        // This must run before anything asks GameBase for hardware acceleration.
        DeviceConfigLoader.loadDeviceConfig(context);
		game = AppUtils.createGame(context);
		// Without a game, device info, region and locale setup are all skipped.
		if (game != null) {
		    DeviceInfo.init(context);
            // The region is selected before current() reads it.
            RegionRegistry.select(game.getRegion());
			settings = RegionRegistry.current();
			if (settings != null) {
			    Configuration conf = getBaseContext().getResources().getConfiguration();
			    locale = settings.getLocale();
                Locale.setDefault(locale);
                conf.locale = locale;
                getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
			}
		}
	}

	public WebQroomHost getGameConfig() {
		return game;
	}

	public AppConfig getAppConfig() {
		return settings;
	}
}
