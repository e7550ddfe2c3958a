/*
 * Sets up push notifications when the application process starts, creating the adapter and calling
 * its init with the application as context.
 */
package com.branenex.eredivisepro;

import android.app.Application;

import com.branenex.pushnotification.IPushNotification;
import com.branenex.pushnotification.urbanairship.UrbanAirshipAdapter;

public class MainApplication extends Application {

    private IPushNotification pushNotification;

    @Override
    public void onCreate() {
        super.onCreate();

        pushNotification = new UrbanAirshipAdapter();
        pushNotification.init(this);
    }
}
