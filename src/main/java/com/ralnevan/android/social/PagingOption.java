/*
 * Paging request with a start offset and a count, defaulting to 0 and 10, written out as a JSON
 * object with keys start and count.
 */
package com.ralnevan.android.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Specifies paging options.
 * 
 */
public final class PagingOption
{
	public int start = 0;
	public int count = 10;

	public final JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("start", this.start);
			json.put("count", this.count);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
