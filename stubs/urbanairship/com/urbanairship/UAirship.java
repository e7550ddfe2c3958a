// Stand-in for the push service's client library (com.urbanairship): not served by Maven Central,
// and a push service is not rebuilt. Take-off keeps the application and options; nothing is sent.
package com.urbanairship;

import android.app.Application;

public class UAirship {

	private static Application application;
	private static AirshipConfigOptions options;

	/**
	 * Only stores its arguments, unlike the library, which starts its push services here.
	 */
	public static void takeOff(Application application, AirshipConfigOptions options) {
		UAirship.application = application;
		UAirship.options = options;
	}
}
