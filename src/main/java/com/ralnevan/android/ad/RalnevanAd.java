package com.ralnevan.android.ad;

/**
 * An ad surface: {@link RalnevanAdOfferwall}, {@link RalnevanAdPopupDialog} and
 * {@link RalnevanAdIconListView}. loadAd requests the ad page for the surface's frame, and the
 * listener set with setAdListener is told how it went.
 */
public interface RalnevanAd {

    /**
     * The ad frame a surface shows; its ordinal is sent to the server as frame_id.
     */
    public enum FrameId {
        INVALID,
        FRAME_1 // the first frame the server numbers (ordinal 1); more follow as FRAME_2... when needed
    }

    /**
     * Why an ad could not be received.
     */
    public enum ErrorCode {
        INTERNAL_ERROR,
        NETWORK_ERROR,
        NO_FILL
    }

    /**
     * @return true once an ad has been received and can be shown.
     */
    public boolean isReady();

    public void loadAd();

    public void setAdListener(RalnevanAdListener listener);

    public void stopLoading();
}
