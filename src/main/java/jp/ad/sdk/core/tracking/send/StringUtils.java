package jp.ad.sdk.core.tracking.send;

import java.util.UUID;

/**
 * Utility class of String.
 */
public final class StringUtils {

    /**
     * Returns a string format of the integer value. If the integer value is null, returns "".
     */
    public static String toStringOrEmpty(Integer num) {
        return (null == num) ? "" : num.toString();
    }

    /**
     * Checks string is empty or not.
     */
    public static boolean isEmpty(String value) {
        return (null == value) || ("".equals(value));
    }

    /**
     * Gets an default value as string. If check value is empty, returns policy value.
     * 
     * @param checkValue
     *            : check value
     * @param policyValue
     *            : policy value
     */
    public static String defaultIfEmpty(String checkValue, String policyValue) {
        return StringUtils.isEmpty(checkValue) ? policyValue : checkValue;
    }

    /**
     * Checks string is the uuid or not.
     */
    public static boolean isUuid(String value) {

        if (StringUtils.isEmpty(value)) {
            return false;
        }

        UUID uuid;
        try {
            uuid = UUID.fromString(value);
            if (uuid == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return value.equals(uuid.toString());
    }
}
