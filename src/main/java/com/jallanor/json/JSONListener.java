/*
 * Receives a finished remote call's JSON response, null when JSONClient's fetch failed.
 */
package com.jallanor.json;

import org.json.JSONObject;

public interface JSONListener {

	public void onRemoteCallComplete( JSONObject jsonResponse );
}
