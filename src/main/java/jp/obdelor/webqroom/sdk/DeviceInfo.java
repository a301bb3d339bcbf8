/*
 * Process-wide record of the device id and of the app's version code and name, gathered once from
 * Android services. init builds the instance and must run before getInstance, which otherwise
 * returns null; a later init replaces the instance. The constructor reads the package info and
 * device id in one pass, and the getters only return the stored values.
 */
package jp.obdelor.webqroom.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfo {
  private static DeviceInfo instance;
  private static final String TAG = DeviceInfo.class.getSimpleName();
  private String deviceId;
  private int versionCode;
  private String versionName;

  public static void init(final Context context) {
    instance = new DeviceInfo(context);
  }

  public static DeviceInfo getInstance() {
    return instance;
  }

  private DeviceInfo(final Context context) {
    final PackageInfo packageInfo = readPackageInfo(context);
    deviceId = readDeviceId(context);
    versionCode = packageInfo.versionCode;
    versionName = packageInfo.versionName;
  }

  private String readDeviceId(final Context context) {
    String deviceId = null;

    // Sources are tried in turn. The telephony device id comes first, and the Android id is used
    // only when that call throws SecurityException. A null from either moves on to the Wi-Fi MAC
    // address, and a null MAC falls back to a fixed constant, so the method never returns null.
    final TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    try {
      deviceId = tel.getDeviceId();
    } catch (SecurityException e) {
      // Without the phone-state grant the device id is not readable: use the Android id.
      deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    if (deviceId == null) {
      final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
      final WifiInfo winfo = wifiManager.getConnectionInfo();
      deviceId = winfo.getMacAddress();
      if (deviceId == null) {
        deviceId = "DEAD-BEEF";
      }
    }

    return deviceId;
  }

  public String getDeviceId() {
    return deviceId;
  }

  private PackageInfo readPackageInfo(final Context context) {
    final String packageName = context.getPackageName();
    final PackageManager pm = context.getPackageManager();
    try {
      return pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException("Can't happen!", e);
    }
  }

  public int getVersionCode() {
    return versionCode;
  }

  public String getVersionName() {
    return versionName;
  }
}
