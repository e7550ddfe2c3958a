/*
 * Read-only holder passed to registered listeners. Page events fill the view and URL, and
 * setConfigData fills only the configuration JSON.
 */
package com.jallanor;

import android.webkit.WebView;

import org.json.JSONObject;

public class CallbackDataClass {
	private WebView view;
	private String url;
	private JSONObject configData;

	public CallbackDataClass( WebView aView, String aUrl, JSONObject aConfigData ) {
		view = aView;
		url = aUrl;
		configData = aConfigData;
	}
	
	public WebView getView() {
		return view;
	}
	public String getUrl() {
		return url;
	}
	public JSONObject getConfigData() {
		return configData;
	}
}
