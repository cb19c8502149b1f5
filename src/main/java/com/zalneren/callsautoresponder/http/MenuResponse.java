/*
 * Top-level menu payload: the "menu" array fills dataList and the "iabilling" array fills
 * inappList, and an absent key leaves its list null.
 */
package com.zalneren.callsautoresponder.http;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MenuResponse {
	@Expose
	@SerializedName("menu")
	public List<MenuData> dataList;

	@Expose
	@SerializedName("iabilling")
	public List<MenuInappData> inappList;
}
