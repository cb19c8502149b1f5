package com.zalneren.callsautoresponder.http;

import java.util.List;

import json.Exposed;
import json.JsonName;

/**
 * Top-level menu reply: "menu" holds menu entries and "iabilling" holds in-app items.
 */
public class MenuResponse {
	@Exposed
	@JsonName("menu")
	public List<MenuData> dataList;

	@Exposed
	@JsonName("iabilling")
	public List<MenuInappData> inappList;
}
