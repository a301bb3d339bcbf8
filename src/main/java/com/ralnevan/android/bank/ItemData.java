/*
 * Item model with id, name, price, description and image URL, converted to and from org.json
 * objects under the same five keys. Reading the output of toJsonObject back with createFromJson
 * gives equal fields.
 */
package com.ralnevan.android.bank;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ralnevan Item Class
 */
public final class ItemData
{
	String id;
	String name;
	int price;
	String description;
	String imageUrl;
	
	/**
	 * Defaults are empty strings and a price of 0, the same values setFromJson produces for
	 * missing keys.
	 */
	public ItemData() {
		id = "";
		name = "";
		price = 0;
		description = "";
		imageUrl = "";
	}

	public final String getId() {
		return id;
	}
	public final void setId(String id) {
		this.id = id;
	}
	
	public final String getName() {
		return name;
	}
	public final void setName(String name) {
		this.name = name;
	}
	
	public final int getPrice() {
		return price;
	}
	public final void setPrice(int price) {
		this.price = price;
	}
	
	public final String getDescription() {
		return description;
	}
	public final void setDescription(String description) {
		this.description = description;
	}
	
	public final String getImageUrl() {
		return imageUrl;
	}
	public final void setImageUrl(String url) {
		this.imageUrl = url;
	}

	public static ItemData createFromJson(JSONObject json) {
		ItemData ret = new ItemData();
		ret.setFromJson(json);
		return ret;
	}
	
	public final void setFromJson(JSONObject json) {
		setId(json.optString("id"));
		setName(json.optString("name"));
		// optInt returns 0 when "price" is absent or not a number.
		setPrice(json.optInt("price"));
		setDescription(json.optString("description"));
		setImageUrl(json.optString("imageUrl"));
	}
	
	public final JSONObject toJsonObject() {
		JSONObject ret = new JSONObject();
		try {
			ret.put("id", getId());
			ret.put("name", getName());
			ret.put("price", getPrice());
			ret.put("description", getDescription());
			ret.put("imageUrl", getImageUrl());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
