package com.ralnevan.android.extension;

import com.ralnevan.android.ad.internal.AdIdHelper;
import com.ralnevan.android.utils.Logger;

public class AdIdInjector
{
    private AdIdInjector()
    {
    }
    
    /**
     * Injects the advertising ID.
     * 
     * @param override_ad_id the advertising ID to use
     */
    public static void injectAdvertisingId(String override_ad_id)
    {
        Logger.verbose("AdIdInjector", "inject AdvertisingId :" + override_ad_id);
        AdIdHelper.setAdvertisingIdOverride(override_ad_id);
    }
}
