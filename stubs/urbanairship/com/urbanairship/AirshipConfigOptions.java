// Stand-in for the push service's client library (com.urbanairship): not served by Maven Central,
// and a push service is not rebuilt. It keeps the context the options were loaded for.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

	private final Context context;

	private AirshipConfigOptions(Context context) {
		this.context = context;
	}

	/**
	 * Reads no settings here, unlike the library, which loads airshipconfig.properties from the
	 * app's assets.
	 */
	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions(context);
	}
}
