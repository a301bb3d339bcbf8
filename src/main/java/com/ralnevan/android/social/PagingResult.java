package com.ralnevan.android.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paging results.
 * 
 */
public final class PagingResult
{
	public int start = 0;
	public int count = 0;
	public int total = 0;

	/**
	 * Creates a PagingResult from JSONObject.
	 * 
	 * @param json 
	 *			The JSONObject of data
	 * @return a result
	 */
	public static PagingResult createFromJson(JSONObject json) {
		PagingResult result = new PagingResult();
		result.setFromJson(json);
		return result;
	}

	public final void setFromJson(JSONObject json) {
		this.start = json.optInt("start");
		this.count = json.optInt("count");
		this.total = json.optInt("total");
	}

	public final JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("start", this.start);
			json.put("count", this.count);
			json.put("total", this.total);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * @name    setFromResponseJson
	 * @desc    This method looks for keys in the Json Response received from the REST API and 
	 *          assigns the values to this Paging Result. Each key is read only if present:
	 *            int startIndex      ->      start index of the current page
	 *            int itemsPerPage   ->      no. of items per page
	 *            int totalResults   ->      total no. of items
	 * 
	 * @param   json
	 *            The JSONObject from the Server with paging metadata information
	 * 
	 * @throws  JSONException
	 */
	public final void setFromResponseJson(JSONObject json) throws JSONException
	{		
		if(json.has("startIndex"))
		{
			this.start = json.getInt("startIndex");
		}
		
		if(json.has("itemsPerPage"))
		{
			this.count = json.getInt("itemsPerPage");
		}
		
		if(json.has("totalResults"))
		{
			this.total = json.getInt("totalResults");
		}		
	}
}
