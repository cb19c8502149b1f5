package com.zalneren.callsautoresponder.http;

import json.Exposed;
import json.JsonName;

public class MenuData {
	@Exposed
	@JsonName("icon")
	public String icon;

	@Exposed
	@JsonName("categoryid")
	public String categoryId;

	@Exposed
	@JsonName("image")
	public String image;

	@Exposed
	@JsonName("link")
	public String link;

	@Exposed
	@JsonName("name")
	public String name;
}
