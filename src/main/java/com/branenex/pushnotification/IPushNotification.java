/*
 * Contract for a push provider, set up once with the Application.
 */
package com.branenex.pushnotification;

import android.app.Application;

public interface IPushNotification {
	
	public void init(Application application);

}
