/*
 * Intent action for notification taps, built from BaseGameActivity's package name.
 */
package jp.obdelor.webqroom;

public interface NotificationConstants {
    public static final String TAP_ON_NOTIFICATION_ACTION = BaseGameActivity.class.getPackage().getName() + ".ACTION_TAP_ON_NOTIFICATION_AREA";
}
