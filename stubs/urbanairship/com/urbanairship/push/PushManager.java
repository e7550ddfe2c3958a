// Stand-in for the push service's client library (com.urbanairship): not served by Maven Central,
// and a push service is not rebuilt. It keeps the enabled flag and the receiver class; nothing is
// sent, so opened notifications reach the receiver only as broadcasts sent by someone else.
package com.urbanairship.push;

public class PushManager {

	private static final PushManager shared = new PushManager();
	private static boolean pushEnabled;
	private Class<?> intentReceiver;

	/**
	 * Only sets a flag, unlike the library, which also registers the device for push.
	 */
	public static void enablePush() {
		pushEnabled = true;
	}

	public static PushManager shared() {
		return shared;
	}

	public void setIntentReceiver(Class<?> receiver) {
		intentReceiver = receiver;
	}
}
