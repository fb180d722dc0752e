package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the Facebook calls: the feed Bundle, and reading the Graph API's answers.
 */
public final class Util {

	private Util() {
	}

	public static Bundle getBundleForFacebook(Context context, String name, String caption, String description,
			String message, String link, String picture) {
		Bundle params = new Bundle();
		params.putString(FacebookManager.LINK_NAME, name);
		params.putString(FacebookManager.LINK_CAPTION, caption);
		params.putString(FacebookManager.LINK_DESCRIPTION, description);
		params.putString(FacebookManager.MESSAGE, message);
		params.putString(FacebookManager.LINK_URL, link);
		params.putString(FacebookManager.PICTURE_URL, picture);
		return params;
	}

	/**
	 * Gives the answer as a JSONObject. An answer holding "error", or the bare "false" the Graph API
	 * gives for a refused request, throws FacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		if ("false".equals(response)) {
			throw new FacebookError("request failed");
		}
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.optString("message"));
		}
		return json;
	}
}
