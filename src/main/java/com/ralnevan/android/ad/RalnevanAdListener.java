package com.ralnevan.android.ad;

/**
 * RalnevanAdListener is the core interface for ad notifications.
 * 
 * <p>
 * An instance of RalnevanAdListener is registered with
 * {@link RalnevanAd#setAdListener(RalnevanAdListener)} to receive notifications
 * about an ad's loading and screen events.
 * </p>
 * 
 * @see RalnevanAd#setAdListener(RalnevanAdListener)
 */
public interface RalnevanAdListener {
    
    /**
     * Called when an ad request loaded an ad.
     */
    public void onReceiveAd(RalnevanAd ad);

    /**
     * Sent when an ad request failed.
     */
    public void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode errorCode);

    /**
     * Sent when an ad leaves the application.
     */
    public void onLeaveApplication(RalnevanAd ad);

    /**
     * Sent when an ad presents a screen.
     */
    public void onPresentScreen(RalnevanAd ad);

    /**
     * Sent when a screen presented by an ad has been dismissed.
     */
    public void onDismissScreen(RalnevanAd ad);
}
