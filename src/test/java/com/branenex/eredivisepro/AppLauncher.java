/*
 * Drives one full launch and prints what it sees rather than asserting anything. It polls for the
 * intent the splash screen starts and builds the main screen from that intent. It then idles the
 * main looper until the web view loads a URL or a dialog appears. Finally it prints the loaded
 * URL, the user agent and each dialog still showing.
 */
package com.branenex.eredivisepro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import configserver.ConfigServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start: runs the app from its launcher in Robolectric against the stubs config server. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        try (ConfigServer server = new ConfigServer(Paths.get("stubs/configserver/www").toAbsolutePath())) {
            // Routes the JVM's HTTPS traffic through the server's tunnel so the app's config fetch
            // is answered from the www folder.
            server.proxy();
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent next = null;
            // Polls every 50 ms for up to 5 seconds, since the started intent may be recorded only
            // after setup returns.
            for (long end = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                next = shadowOf(splash).getNextStartedActivity();
            }
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            WebView webView = main.findViewById(R.id.webView);
            // Idling lets results posted from background fetches run on the main thread; the wait
            // ends at a loaded URL, any dialog, or 10 seconds.
            for (long end = System.currentTimeMillis() + 10000; shadowOf(webView).getLastLoadedUrl() == null
                    && ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Fires the client's page callbacks by hand so the app's page start and finish
            // handling runs before the output is printed.
            shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("web view URL: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("user agent: " + webView.getSettings().getUserAgentString());
            // Progress dialogs print their message, alert dialogs their title and message; hidden
            // dialogs are skipped.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog instanceof ProgressDialog) {
                    System.out.println("dialog: " + shadowOf((ProgressDialog) dialog).getMessage());
                } else if (dialog.isShowing() && dialog instanceof AlertDialog) {
                    System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle()
                            + ": " + shadowOf((AlertDialog) dialog).getMessage());
                }
            }
        }
    }
}
