/*
 * Holds an integer error code and a description. It can be built directly, from an ErrorMap entry
 * or from JSON, and turns back into JSON or into "code:description" text.
 */
package com.ralnevan.android;

import com.ralnevan.android.utils.ErrorMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to represent an error
 */
public class Error {
    private int code;
    private String description;

    public Error() {}

    public Error(int code_, String description_) {
        code = code_;
        description = description_;
    }
    
    public Error(ErrorMap errorEnum) {
        code = errorEnum.getCode();
        description = errorEnum.getDescription();
    }
    
    public Error(ErrorMap errorEnum, Throwable errorDetails) {
        code = errorEnum.getCode();
        description = errorEnum.getDescription();
    }

    public int getCode() {
        return code;
    }
    public void setCode(int code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public static Error createFromJson(JSONObject json) {
        Error info = new Error();
        info.setFromJson(json);
        return info;
    }

    public void setFromJson(JSONObject json) {
        // optDouble gives NaN for a missing or non-numeric code, and casting NaN to int gives 0; a
        // fractional code such as 12.7 is truncated to 12.
        setCode((int)json.optDouble("code"));
        // A missing description becomes an empty string.
        setDescription(json.optString("description"));
    }
    
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            // A JSONException here is only printed, and the partly filled object is still
            // returned.
            result.put("code", getCode());
            result.put("description", getDescription());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
    
    @Override
    public String toString() {
        // Example: code 5 with description "x" gives "5:x"; a null description prints as "null".
        return Integer.toString(getCode()) + ":" + getDescription();
    }
    
}
