/*
 * Collects device, app, session and user details when an event is constructed and writes them into
 * a JSON object with short keys. Used directly, it forms the session heartbeat event; subclasses
 * call toJson and overwrite keys. Null or empty values are left out rather than written as empty
 * strings.
 */
package com.ralnevan.android.analytics;

import android.os.Build;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.utils.SdkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBase  {
    // Event Info
    private String timestamp;
    
    // Device Info
    private String deviceId = SdkDeviceId.getDeviceIdToken();
    private String androidId = Platform.getInstance().getAndroidId();
    
    // App Info
    private String bundleId;
    
    // Session Info
    private String sdkType;
    private String sdkVersion;
    private String installReferrer;

    // Application Info
    private String sku;
    private String hwRevision;
    private String hwType;
    private String serviceRegion;

    // User Info
    private String userId;

    private String market;

    public EventBase() {
        // App Info
        Platform.getInstance();
        // These reads of global Platform, UserManager and ActivityStorage state happen at
        // construction, so values such as userId are fixed when the event is created, not when it
        // is sent.
        this.bundleId = Platform.getPackageName();
        this.sdkType = SdkInfo.getTargetWithOs();
        this.sdkVersion = Ralnevan.getSdkVersion();
        this.installReferrer = TrackingReceiver.getInstallReferrer(ActivityStorage.getInstance().getActivity());
        this.sku = Platform.getInstance().getAppId();
        this.hwRevision = Platform.getCpuAbi();
        this.hwType = Build.MODEL;
        // Server domain
        if (Platform.isJapan()) {
            this.serviceRegion = "JP";
        } else if (Platform.isKorea()) {
            this.serviceRegion = "KR";
        }

        // User Info
        this.userId = UserManager.getInstance().getUserId();

        this.market = Platform.getInstance().getMarketCode().toShortString();
    }
 
    protected JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // The app version code is written as a decimal string, for example "42".
            obj.put("arel", Integer.toString(Platform.getInstance().getVersionCode()));   // get revision
            // evts holds the milliseconds at serialization time as a string; the timestamp field
            // below replaces it only when that field is non-empty.
            obj.put("evts", Long.toString(System.currentTimeMillis()));
            
            obj.put("evcl", "PLUS");      // event class is PLUS for shb events
            obj.put("evid", "SHB");
            obj.put("osrev", "Android " + Build.VERSION.RELEASE);
            obj.put("srcty", "PC");       // source type is PC for shb events
            obj.put("pltfmsku", "ANDROID");   // platform name is ANDROID
            
            // Device Info
            if (this.deviceId != null && this.deviceId.length() != 0) {
                obj.put("device_id", deviceId);
            }
            if (this.androidId != null && this.androidId.length() != 0) {
                obj.put("a_id", this.androidId);
            }
            
            // App Info
            if (this.bundleId != null && this.bundleId.length() != 0) {
                obj.put("bundle_identifier", this.bundleId);
            }
            
            // Session Info
            if (this.sdkType != null && this.sdkType.length() != 0) {
                obj.put("sdk_type", this.sdkType);
            }
            if (this.sdkVersion != null && this.sdkVersion.length() != 0) {
                obj.put("sdk_version", this.sdkVersion);
            }
            if (this.installReferrer != null && this.installReferrer.length() != 0) {
                obj.put("install_referrer", this.installReferrer);
            }

            // Application Info
            if (this.sku != null && this.sku.length() != 0) {
                obj.put("asku", this.sku);
            }
            if (this.timestamp != null && this.timestamp.length() != 0) {
                obj.put("evts", this.timestamp);
            }

            if (this.hwRevision != null && this.hwRevision.length() != 0) {
                obj.put("hwrev", this.hwRevision);
            }
            if (this.hwType != null && this.hwType.length() != 0) {
                obj.put("hwty", this.hwType);
            }
            if (this.serviceRegion != null && this.serviceRegion.length() != 0) {
                obj.put("srvc", this.serviceRegion);
            }

            // User Info
            if (this.userId != null && this.userId.length() != 0) {
                obj.put("uid", this.userId);
            }
            
            if (this.market != null && this.market.length() != 0) {
                obj.put("market", market);
            }
        } catch (JSONException e) {
            // A JSON error is only printed; the partly filled object is still returned.
            e.printStackTrace();
        }
        return obj;
    }

}
