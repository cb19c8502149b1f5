package com.zalneren.callsautoresponder.http;

import json.Exposed;
import json.JsonName;

/**
 * One in-app billing item from the "iabilling" list, identified by sku.
 */
public class MenuInappData {
	@Exposed
	@JsonName("icon")
	public String icon;

	@Exposed
	@JsonName("sku")
	public String sku;

	@Exposed
	@JsonName("app_feature")
	public String app_feature;

	@Exposed
	@JsonName("categoryid")
	public String categoryId;

	@Exposed
	@JsonName("name")
	public String name;

	@Exposed
	@JsonName("subname")
	public String subname;
}
