package jp.ad.sdk.core.tracking.send;

import java.net.URLEncoder;

/**
 * <pre>
 * The request parameters entity class.
 * To share among the components in this application, as a value object,
 * encloses in this class.
 * </pre>
 */
public final class RequestParams {

    // ad unit id
    private String adUnitId = null;

    private String carrier = null;

    private String country = null;

    private String deviceId = null;

    private String language = null;

    private String userAgent = null;

    // is sent already or not
    private boolean sent = false;

    /**
     * Returns the parameters as a comma-separated string, or an empty string
     * when no ad unit id is set.
     */
    public final String toQueryString() {

        String res = "";
        if (StringUtils.isEmpty(this.adUnitId)) {
            return res;
        }

        StringBuffer sb = new StringBuffer();

        try {
            sb.append(this.adUnitId).append(",");
            sb.append(URLEncoder.encode(StringUtils.defaultIfEmpty(this.carrier, ""), "UTF-8")).append(",");
            sb.append(URLEncoder.encode(StringUtils.defaultIfEmpty(this.country, ""), "UTF-8")).append(",");
            sb.append(URLEncoder.encode(StringUtils.defaultIfEmpty(this.deviceId, ""), "UTF-8")).append(",");
            sb.append(URLEncoder.encode(StringUtils.defaultIfEmpty(this.language, ""), "UTF-8")).append(",");
            sb.append(URLEncoder.encode(StringUtils.defaultIfEmpty(this.userAgent, ""), "UTF-8")).append(",");
            sb.append(AdController.sdkVersion).append(",");
            sb.append(AdController.platformName).append(",");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        res = sb.toString();
        return res;
    }

    /**
     * Sets the ad unit id.
     */
    public final void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Sets the carrier name.
     */
    public final void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    /**
     * Returns the send ad already or not.
     */
    public final boolean isSent() {
        return sent;
    }

    /**
     * Marks the send ad.
     */
    public final void markSent() {
        this.sent = true;
    }

    /**
     * Sets the country name.
     */
    public final void setCountry(String country) {
        this.country = country;
    }

    /**
     * Sets the device uid.
     */
    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Sets the language name.
     */
    public final void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Sets the user agent.
     */
    public final void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
