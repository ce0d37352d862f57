/*
 * Gson body with a name and a category, written under those two keys.
 */
package com.welleren.android.client3.rest.model;

import com.google.gson.annotations.SerializedName;

public class AnalyticsPropertiesFilterAddRemoved {

	@SerializedName("name")
	String name;
	@SerializedName("category")
	String category;

	public AnalyticsPropertiesFilterAddRemoved(String name, String category) {
		this.name = name;
		this.category = category;
	}
}
