package com.jallanor.json;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a URL in the background and hands its body, parsed as a JSON object, to the listener
 * on the main thread; null when the server can't be reached, answers other than 200 or the body
 * is not a JSON object.
 */
public class JSONClient extends AsyncTask<String, Void, JSONObject> {

	private JSONListener _listener;

	/**
	 * aContext is not kept; only the listener is.
	 */
	public JSONClient( Context aContext, JSONListener aListener ) {
		_listener = aListener;
	}

	@Override
	protected JSONObject doInBackground( String... urls ) {
		try {
			// Only the first URL is fetched; an empty array throws and ends as null.
			HttpURLConnection connection = (HttpURLConnection) new URL( urls[ 0 ] ).openConnection();
			try {
				// Any status but 200 gives null without reading the body.
				if( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[ 4096 ];
				for( int n; ( n = in.read( buffer )) != -1; ) {
					body.write( buffer, 0, n );
				}
				// Decoded as UTF-8 whatever charset the response names; a top-level JSON array
				// throws and gives null.
				return new JSONObject( body.toString( "UTF-8" ));
			} finally {
				// Runs on the early return for a non-200 status too.
				connection.disconnect();
			}
		} catch( Exception e ) {
			return null;
		}
	}

	@Override
	protected void onPostExecute( JSONObject result ) {
		// Runs on the main thread, also with null, so the listener must accept null.
		_listener.onRemoteCallComplete( result );
	}
}
