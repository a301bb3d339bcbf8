/*
 * Turns a raw response body into JSON and routes it: error-flagged objects, arrays and bare values go to the
 * abstract onError, and other objects go to onSuccess(JSONObject), which subclasses override because
 * the default treats any object as unexpected. onSuccessBody parses the body and classifies it with
 * isErrorResponse. A body that fails to parse, or an error object missing the fields it reads or
 * holding a non-numeric Code, goes to onFailure, which maps the failure to NETWORK_UNAVAILABLE or
 * SERVER_ERROR and reports it again through onError. Error callbacks from this class always get a
 * non-null JSONObject.
 */
package com.ralnevan.android.network;

import com.ralnevan.android.Error;
import com.ralnevan.android.network.util.RequestTag;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parsing handler that gets a JSONObject from the response. It checks for error conditions (response has a "true"
 * "error" field, e.g.).
 */
public abstract class JsonResponseHandler extends BaseResponseHandler {

    /**
     * Stored by the constructor and inspected only in onFinish.
     */
    private Object tag;

    public JsonResponseHandler(Object tag) {
        this.tag = tag;
    }

    public JsonResponseHandler() {

    }

    /**
     * Called on response success with the response parsed to a JSON object.
     * 
     * @param responseResult the response data converted to a JSON object
     */
    public void onSuccess(JSONObject responseResult) {
        Logger.error("RalnevanJsonHttpResponseHandler", "onSuccess - got unexpected object.");
        onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")), responseResult);
    }

    @Override
    public final void onSuccessBody(String responseBody) {
        Logger.debug("RalnevanJsonHttpResponseHandler", "onSuccess");
        try {
            Object jsonResponse = parseJson(responseBody);
            if (jsonResponse instanceof JSONObject) {
                JSONObject jsonResp = (JSONObject) jsonResponse;
                if (isErrorResponse(jsonResp)) {
                    if (jsonResp.has("error")) {
                        // "error" is the true flag checked above, so the reply carries no numeric
                        // code and the error gets code 0; without an "error_msg" string the
                        // JSONException lands in the outer catch and the reply goes to onFailure.
                        String msg = jsonResp.getString("error_msg");
                        Error ralnevanError = new Error(0, msg);
                        onError(ralnevanError, jsonResp);
                    } else if (jsonResp.has("Error")) {
                        JSONObject err = jsonResp.getJSONObject("Error");
                        // The "Error" branch expects an object whose Code is a numeric string, so
                        // {"Error":{"Code":"404","Message":"x"}} gives code 404.
                        int code;
                        try {
                            code = Integer.parseInt(err.getString("Code"));
                        } catch (NumberFormatException nfe) {
                            onFailure(nfe, responseBody);
                            return;
                        }
                        String msg = err.getString("Message");
                        Error ralnevanError = new Error(code, msg);
                        onError(ralnevanError, jsonResp);
                    } else {
                        // This branch is reached only when "success" is false, so the whole object
                        // text becomes the message, with code 0.
                        onError(new Error(0, jsonResp.toString()), jsonResp);
                    }
                } else {
                    this.onSuccess((JSONObject) jsonResponse);
                }
            } else if (jsonResponse instanceof JSONArray) {
                JSONArray jsonResponseArray = (JSONArray) jsonResponse;
                // An array never counts as success: it is wrapped as {"array": [...]} so that
                // onError still receives an object.
                Logger.error("RalnevanJsonHttpResponseHandler", "onSuccess - got unexpected array.");
                try {
                    onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")), new JSONObject().put(
                            "array", jsonResponseArray));
                } catch (JSONException e) {
                    onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")), new JSONObject());
                }
            } else {
                Logger.error("RalnevanJsonHttpResponseHandler", "onSuccess - got unexpected value.");
                onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received a value response")), new JSONObject());
            }

        } catch (JSONException injectE) {
            Logger.error("RalnevanJsonHttpResponseHandler", "fail to parse the response to JSON Object from the server response: " + responseBody);
            onFailure(injectE, responseBody);
        }
    }

    /**
     * Called on a failed request with the cause of the failure.
     * 
     * @param e the underlying cause of the failure
     * @param responseBody the optional JSON response
     */
    @Override
    public void onFailure(Throwable e, String responseBody) {
        Logger.error("RalnevanJsonHttpResponseHandler", "onFailure called with responseBody: " + responseBody, e);
        // A null body maps to NETWORK_UNAVAILABLE, and any other body maps to SERVER_ERROR,
        // passing the parsed object when it is a JSON object and an empty object otherwise.
        if (responseBody == null) {
            onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e), new JSONObject());
        } else {
            try {
                Object jsonResponse = parseJson(responseBody);
                if (jsonResponse instanceof JSONObject) {
                    JSONObject jsonResponseObject = (JSONObject) jsonResponse;
                    onError(new Error(ErrorMap.SERVER_ERROR), jsonResponseObject);
                } else {
                    onError(new Error(ErrorMap.SERVER_ERROR), new JSONObject());
                }
            } catch (JSONException injectE) {
                Logger.error("RalnevanJsonHttpResponseHandler", "fail to parse the response to JSON Object from the server response: " + responseBody);
                onError(new Error(ErrorMap.SERVER_ERROR, injectE), new JSONObject());
            }
        }
    }

    /**
     * Handles errors of the transaction, from http errors to an "error" field inside the json object.
     * 
     * @param e the underlying cause of failure
     * @param response the response object which may have some reason for error
     */
    public abstract void onError(Error e, JSONObject response);

    /**
     * Callback called when request attempt ends (either with success or failure).
     */
    @Override
    public void onFinish() {
        if (tag instanceof RequestTag) {
        }
    }

    /**
     * Looks at a given JSONObject, coming from a response, and checks whether it flags an error.
     * 
     * @param response The JSONObject to a request.
     * @return True if the response flags an error. False in any other case.
     */
    private static boolean isErrorResponse(JSONObject response) {
        try {
            // Checks run in order and the first key found decides: "success" false flags an error,
            // then a boolean "error" that is true, then any "Error" key, so {"success": true,
            // "error": true} is not an error. A non-boolean value throws, and the exception is
            // swallowed and read as no error.
            if (response.has("success")) {
                return !response.getBoolean("success");
            } else if (response.has("error")) {
                return response.getBoolean("error");
            } else if (response.has("Error"))
                return true;

        } catch (JSONException e) {
        }

        return false;
    }

    /**
     * parses JSON, will construct JSONObject or JSONArray dependent on if it is object or array
     */
    private static Object parseJson(String jsonString) throws JSONException {
        // nextValue returns a JSONObject, a JSONArray or a plain value such as a string or number,
        // depending on the first token.
        return new JSONTokener(jsonString).nextValue();
    }
}
