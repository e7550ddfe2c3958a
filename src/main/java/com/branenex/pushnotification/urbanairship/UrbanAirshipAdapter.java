/*
 * Urban Airship implementation of IPushNotification. init loads the default config options, takes
 * off, enables push and points opened-notification intents at IntentReceiver.
 */
package com.branenex.pushnotification.urbanairship;

import android.app.Application;

import com.branenex.pushnotification.IPushNotification;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

public class UrbanAirshipAdapter implements IPushNotification {

	 @Override
	    public void init(Application application) {

	        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(application);

	        // Take off
	        UAirship.takeOff(application, options);

	        // Enable user notifications
	        PushManager.enablePush();

	        // Set the Intent Receiver
	        PushManager.shared().setIntentReceiver(IntentReceiver.class);
	    }


	
}
