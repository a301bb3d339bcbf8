/*
 * Lists the SDK's error kinds, each pairing a numeric code with an English description. Codes are
 * grouped by range: low numbers for server states, the 400s matching the HTTP status meanings, the
 * 10000s for client-side failures, then the 20000s for the common API, 30000s for analytics,
 * 40000s for the bank, 50000s for cache and configuration, 60000s for UI, 70000s for login and
 * social sign-in, and the 80000s and 90000s for account issues. Init fills a static
 * code-to-description table that getLocalizedDescription reads, so that method returns null until
 * Init has run once.
 */
package com.ralnevan.android.utils;

import android.content.Context;

import java.util.HashMap;

public enum ErrorMap {

    /** Server Down. */
    SERVER_DOWN(109, "Server Down"),
    /** The server refused to support the current version. */
    UPGRADE_REQUIRED(110, "Upgrade Required"),
    /** The current user has been banned. */
    USER_BANNED(111, "User Banned"),
    AGREEMENT_NEEDED(112, "Agreement Needed"),
    BAD_REQUEST(400, "Bad Request"),
    UNAUTHORIZED(401, "Unauthorized"),
    PERMISSION_DENIED(403, "Permission Denied"),
    RECORD_NOT_FOUND(404, "Record Not Found"),

    /** Server returned unknown error. */
    SERVER_ERROR(10001, "Server Error"),
    NETWORK_UNAVAILABLE(10002, "Network Unavailable"),
    MISSING_DATA(10003, "Missing Data"),
    INVALID_DATA(10004, "Invalid Data"),

    /** Server returned unknown error. */
    UNKNOWN_ERROR(10005, "Unknown Error"),
    /** JSON parse error. */
    PARSE_ERROR(10006, "Parse Error"),
    
    /** No auth token for OAuth. */
    NO_AUTH_TOKEN(10007, "No Auth Token"),
    /** No OAuth defined consumer key. */
    NO_CONSUMER_KEY(10008, "No Consumer Key"),

    /** This error is called when Ralnevan system is not ready yet. */
    RALNEVAN_NOT_INITIALIZED(10009, "Ralnevan Is Not Initialized"),

    /** The server returned an unexpected response. */
    SERVER_UNEXPECTED_RESPONSE(10010, "Server returned unexpected response"),
    /** No active campaigns available */ 
    NO_ACTIVE_CAMPAIGNS(10011, "No active campaigns available"),
    COMMON_APIINVALID_SESSION(20001, "Common API Invalid Session"),
    COMMON_APIMETHOD_MISSING_ARGUMENT(20002, "Common API Method Missing Argument"),
    COMMON_APIMETHOD_INVALID_ARGUMENT(20003, "Common API Method Invalid Argument"),
    COMMON_APIMETHOD_NOT_IMPLEMENTED(20004, "Common API Method Not Implemented"),
    COMMON_APIMETHOD_NOT_SUPPORTED(20005, "Common API Method Not Supported"),
    ANALYTICS_INVALID_RESPONSE(30001, "Analytics Invalid Response"),
    ANALYTICS_SERVER_REJECTED_EVENT(30002, "Analytics Server Rejected Event"),
    ANALYTICS_SERVER_EVENT_SIZE_TOO_LARGE(30003, "Analytics Server Event Size Too Large"),
    ANALYTICS_SERVER_EVENT_PROPERTY_SIZE_TOO_LARGE(30004, "Analytics Server Event Property Size Too Large"),
    ANALYTICS_SERVER_EVENT_CONTAINS_ARRAY(30005, "Analytics Server Event Contains Array"),
    BANK_ERROR_INVALID_STATE_TRANSITION(40001, "Bank Error Invalid State Transition"),
    BANK_ERROR_DEAD_TRANSACTION(40002, "Bank Error Dead Transaction"),
    BANK_ERROR_GET_ITEM_FAIL(40003, "Bank Error Get Item Fail"),
    BANK_ERROR_PURCHASE_FAIL(40004, "Bank Error Purchase Fail"),
    BANK_ERROR_CREDIT_FAIL(40005, "Bank Error Credit Fail"),
    BANK_ERROR_OPEN_TRANSACTION(40006, "Bank Error Transaction Already Open"),
    BANK_ERROR_PROCESS_FAILURE(40007, "Bank Error Process Failure"),
    BANK_ERROR_INVALID_CREDENTIALS(40008, "Bank Error Invalid Credentials"),
    CACHE_DISK_FAILED(50001, "Cache Disk Failed"),
    INVALID_CONFIGURATION(50002, "Invalid Configuration"),
    UI_ACTIVITY_ALREADY_SHOWING(60001, "UI Activity Already Showing"),
    USER_CANCELLED(60002, "User Cancelled"),
    LOGINREG_LOGIN_CANCELLED(70001, "Login Cancelled"),
    LOGINREG_NAME_TAKEN(70002, "Name Taken"),
    LOGINREG_REGISTRATION_CANCELLED(70003, "Registration Cancelled"),
    FACEBOOK_INVALID_SESSION(70004, "Facebook Invalid Session"),
    FACEBOOK_ERROR(70005, "Facebook Error"),
    FACEBOOK_CANCEL(70006, "Facebook Cancel"),
    LOGINREG_ALREADY_IN_FLIGHT(70007, "Login already in progress"),
    LOGGED_IN_WITH_A_DIFFERENT_USER(80001, "Logged in with a different user."),
    GAME_NOT_OPENED_IN_MARKET(80002, "Could not open game in market"),
    TOO_MANY_FAILED_LOGIN_ATTEMPTS(90001, "Too many failed attempts. Please try again later.");

	/**
     * This object maps error codes (int) to error descriptions (String).
     */
    private static HashMap<Integer, String> descriptionsByCode = new HashMap<Integer, String>();

    /**
     * This method initializes the descriptionsByCode HashMap.
     * 
     * @param context Context object.
     */
    public static void Init(Context context) {
        // Initialize descriptionsByCode
        for (ErrorMap value : ErrorMap.values()) {
            // Every constant is walked in declaration order. Each code appears only once in this
            // enum, so no entry overwrites another, and calling Init again just writes the same
            // pairs again.
            String description = value.getDescription();
            // The int code is boxed as the key, so a lookup must use the same code value; for
            // example USER_BANNED stores 111 mapped to "User Banned".
            descriptionsByCode.put(value.getCode(), description);
        }
    }

    /**
	 * The error code.
	 */
    private int code;

    /**
     * The error description.
     */
    private String description;

    /**
     * Constructor for ErrorMap
     */
    private ErrorMap(int code, String description) {
        // Code and description are fixed per constant when the class loads; nothing in this enum
        // assigns them afterwards.
        this.code = code;
        this.description = description;
    }

    /** @return The error code. */
    public final int getCode() {
        return code;
    }

    /** @return The error description. */
    public final String getDescription() {
        return description;
    }

    /**
     * This method appends the given custom description to the error description.
     * 
     * @return The error description, a colon and the custom description.
     */
    public final String getCustomDescription(String description) {
        // Joins the two texts with a colon and no space: SERVER_ERROR with "timeout" gives "Server
        // Error:timeout", and a null argument gives "Server Error:null" through Java string
        // concatenation.
        return this.getDescription() + ":" + description;
    }

    /** @return The error description string. */
    public final String getLocalizedDescription() {
        // Reads the table filled by Init rather than the field. Before Init this returns null even
        // though getDescription already works; after Init both return the same text.
        return descriptionsByCode.get(this.code);
    }
}
