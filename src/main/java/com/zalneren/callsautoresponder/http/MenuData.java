/*
 * One menu entry read from JSON: each SerializedName binds a field to its JSON key, for example
 * categoryId to "categoryid", and a key absent from the JSON leaves its field null.
 */
package com.zalneren.callsautoresponder.http;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MenuData {
	@Expose
	@SerializedName("icon")
	public String icon;

	@Expose
	@SerializedName("categoryid")
	public String categoryId;

	@Expose
	@SerializedName("image")
	public String image;

	@Expose
	@SerializedName("link")
	public String link;

	@Expose
	@SerializedName("name")
	public String name;
}
