/*
 * Static map from Region to its AppConfig, filled once at class load with the Japan, US and Korea
 * configs. select() must run before current(), which otherwise returns null; an unmapped region
 * throws and leaves current null.
 */
package jp.obdelor.webqroom;

import java.util.HashMap;
import java.util.Map;

import jp.obdelor.webqroom.sdk.Region;

public class RegionRegistry {
    private static Map<Region, AppConfig> configs = new HashMap<Region, AppConfig>();
    private static AppConfig current;

    static {
        configs.put(Region.JP, new JapanConfig());
        configs.put(Region.US, new LocaleSdkConfig());
        configs.put(Region.KR, new KoreaConfig());
    }

    public static void select(Region region) {
        current = configs.get(region);
        if (current == null) {
            throw new RuntimeException("Unsupported region: " + region.name());
        }
    }

    public static AppConfig current() {
        return current;
    }
}
