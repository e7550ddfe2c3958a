/*
 * Sends notification-opened broadcasts to the app's own package. With a URL extra, the receiver
 * must start a view intent for that URL in a new task; without one, it starts nothing.
 */
package com.branenex.pushnotification.urbanairship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiverTest {

    @Test
    public void openedNotificationViewsItsUrlInNewTask() {
        Application app = RuntimeEnvironment.getApplication();
        // Setting the package limits delivery to receivers declared by this app.
        Intent opened = new Intent("com.urbanairship.push.NOTIFICATION_OPENED")
                .setPackage(app.getPackageName()).putExtra("com.urbanairship.push.ALERT", "Goal!");
        app.sendBroadcast(new Intent(opened).putExtra("URL", "https://m.eredivisiepro.example/goal"));
        // Idling runs the receiver, which is dispatched on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://m.eredivisiepro.example/goal", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // opened was copied before URL was added, so this broadcast has no URL extra.
        app.sendBroadcast(opened);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
