/*
 * Derives identifiers for analytics. One is a SHA-1 hex digest of the platform device id. The
 * other is a token whose claims carry the install uuid, the issue time, the app id and the
 * advertising id. That token is a JWT signed with HS256 using the current user's signing key, so
 * it depends on UserManager holding credentials.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Platform;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.ad.internal.AdIdHelper;
import com.ralnevan.android.utils.HashUtil;
import com.ralnevan.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkDeviceId  {
    public static String getDeviceIdToken() {
        String deviceId = Platform.getInstance().getDeviceId();
        return HashUtil.sha1Hex(deviceId);
    }
    
    public static String getDuidToken() {
        JSONObject getDuidObject = buildDuidClaims();
        Logger.verbose("EventBase", "getDuidObject = " + getDuidObject.toString());
        return HashUtil.createJwt(getDuidObject, UserManager.getInstance().getCredentials().getSigningKey(), "HS256");
    }
        
    private static JSONObject buildDuidClaims() {
        final String uuid = Platform.getInstance().getUuid();
        // iat is milliseconds since the epoch stored as a double, for example 1.5E12.
        final double issuedAt = (double)System.currentTimeMillis();
        final String jti = uuid;
		final String iss = Platform.getInstance().getAppId();
        final String idfa = AdIdHelper.getAdvertisingId(ActivityStorage.getInstance().getActivity());
        // When no advertising id is available, the idfa claim holds an empty string instead of
        // being left out.
        String adIdentifier = "";
        if ( idfa != null ) {
            adIdentifier = idfa;
        }
        
        JSONObject claims = new JSONObject();
        try {
            // Put the fields in the JWT claims.
            claims.put("jti", jti);
            claims.put("iat", issuedAt);
            claims.put("iss", iss);
            claims.put("idfa",adIdentifier);
        } catch (JSONException e) {
        	e.printStackTrace();
        }
        
        return claims;
    }
}
