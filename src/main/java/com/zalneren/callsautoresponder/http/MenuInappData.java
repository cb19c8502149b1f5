/*
 * One in-app billing menu item read from JSON, pairing an "sku" with an "app_feature" key
 * alongside display fields. Each field is bound to its JSON key by SerializedName, and a missing
 * key leaves the field null.
 */
package com.zalneren.callsautoresponder.http;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MenuInappData {
	@Expose
	@SerializedName("icon")
	public String icon;

	@Expose
	@SerializedName("sku")
	public String sku;

	@Expose
	@SerializedName("app_feature")
	public String app_feature;

	@Expose
	@SerializedName("categoryid")
	public String categoryId;

	@Expose
	@SerializedName("name")
	public String name;

	@Expose
	@SerializedName("subname")
	public String subname;
}
