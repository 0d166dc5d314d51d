/* Stand-in for the Facebook SDK's GraphUser (a sign-in service, not rebuilt here): a profile's JSON. */
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {
	private final JSONObject json;

	public GraphUser(JSONObject json) {
		this.json = json;
	}

	public String getId() {
		return json.optString("id", null);
	}

	public String getUsername() {
		return json.optString("username", null);
	}

	public String getFirstName() {
		return json.optString("first_name", null);
	}

	public String getLastName() {
		return json.optString("last_name", null);
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
