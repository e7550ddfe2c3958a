/*
 * Listens for Urban Airship notification-opened broadcasts and opens the notification's URL extra
 * in whatever app handles ACTION_VIEW.
 */
package com.branenex.pushnotification.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	
		// Any other broadcast action is ignored.
		if(intent.getAction().equals("com.urbanairship.push.NOTIFICATION_OPENED")){
			
      // Only notifications that carry a "URL" extra start an activity.
      if(intent.getExtras().keySet().contains("URL")){
    	//open the pushed URL in an external viewer
    	  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("URL")));
    	  // A receiver's context is not an activity, so starting one needs FLAG_ACTIVITY_NEW_TASK.
    	  i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	  context.startActivity(i);
      }
		}
	}
}
