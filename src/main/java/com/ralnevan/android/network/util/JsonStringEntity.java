/*
 * Wraps a string as a UTF-8 HTTP body labelled as JSON.
 */
package com.ralnevan.android.network.util;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/**
 * Ralnevan JSON String entity helper.
 */
public final class JsonStringEntity extends StringEntity {
    /**
     * Initializes the JSON String with a UTF-8 charset.
     * 
     * @param string The input body
     * @throws UnsupportedEncodingException If any of the charsets given is not supported.
     */
    public JsonStringEntity(String string) throws UnsupportedEncodingException {
        super(string, "UTF-8");
        // Overwrites the inherited contentType field after the parent constructor has set its text
        // type, so the body is declared as UTF-8 JSON.
        this.contentType = new BasicHeader("Content-type", "application/json; charset=utf-8");
    }
}
