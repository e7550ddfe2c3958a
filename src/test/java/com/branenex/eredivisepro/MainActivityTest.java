/*
 * Checks the main screen against configs written into the served temporary folder. Covered cases
 * are the default page with its user agent and JavaScript, error dialogs for a missing or
 * incomplete config and for no network, a forced update on a version mismatch, the loading dialog
 * around a page load, and back navigation. The helpers wait for the latest alert dialog by idling
 * the main looper, compare its title and message, and click its positive button.
 */
package com.branenex.eredivisepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServedConfig {

    /**
     * Uses ServedConfig.await, which idles the main looper until the dialog posted after the
     * background config fetch exists, failing after 10 seconds.
     */
    private static AlertDialog awaitDialog() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void assertDialog(String title, String message) throws InterruptedException {
        AlertDialog dialog = awaitDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        assertEquals(message, shadowOf(dialog).getMessage());
    }

    /**
     * Idling afterwards runs the work the click posts, such as finishing the activity, before the
     * test asserts.
     */
    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsDefaultPageWithConfiguredUserAgentAndJavaScript() throws Exception {
        WebView webView = webView(startOnPage());
        // The served config names EPRO as the user agent, which the app is expected to append
        // after a space.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" EPRO"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // startOnPage serves version 1.0, the installed version, so no update prompt is expected.
        assertNull("same version: no update dialog", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unreachableConfigShowsErrorWhoseOkFinishes() throws Exception {
        // Nothing is written at mobi15/config.json here, so the local server answers 404.
        MainActivity activity = start();
        assertDialog("Error", "Unable to contact servers at this time, please check your network configuration");
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configWithoutNavigationShowsLoadError() throws Exception {
        // A config object without navpages; serve turns the single quotes into double quotes.
        serve("mobi15/config.json", "{'config': {}}");
        start();
        assertDialog("Error", "Unable to load configuration data");
    }

    @Test
    public void noNetworkShowsConnectionError() throws Exception {
        serve("mobi15/config.json", config(PAGE, "EPRO", "1.0"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app must report no connection even though a valid config is
        // served.
        shadowOf(cm).setActiveNetworkInfo(null);
        WebView webView = webView(start());
        assertDialog("Error", "Internet connection unavailable");
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void otherVersionForcesUpdate() throws Exception {
        // 2.0 differs from the installed 1.0, and config sets enableforce to 1.
        serve("mobi15/config.json", config(PAGE, "EPRO", "2.0"));
        start();
        assertDialog("Update Required", "A new version is available. Please update to continue using Telegraph Fantasy Football.");
    }

    @Test
    public void loadingDialogShowsFromPageStartToFinish() throws Exception {
        MainActivity activity = startOnPage();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client is called directly because the shadow web view does not fire these callbacks
        // by itself.
        client.onPageStarted(webView, PAGE, null);
        assertTrue(activity.mDialog.isShowing());
        client.onPageFinished(webView, PAGE);
        assertFalse(activity.mDialog.isShowing());
    }

    @Test
    public void backGoesBackThenAsksBeforeLeaving() throws Exception {
        MainActivity activity = startOnPage();
        WebView webView = webView(activity);
        // With history, back goes back once and shows no dialog; without it, a confirmation dialog
        // appears whose positive button finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("waarschuwing", shadowOf(dialog).getTitle());
        clickPositive(dialog);
        assertTrue(activity.isFinishing());
    }
}
