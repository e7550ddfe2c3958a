/*
 * Exercises AppConfiguration through the web view client it installs. The cases are a stop request
 * opening its store link, redirect URLs handed to another app, an app-switcher URL loading another
 * config, config queries switching between the default and league configs, a default URL that
 * names a config, and the loading layout's animations. Most tests start the main screen through
 * ServedConfig; two build AppConfiguration on a bare activity to pass their own init arguments.
 * Config URLs use the host the local server's certificate names, so the proxied fetches are
 * answered from the temporary folder.
 */
package com.jallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.branenex.eredivisepro.MainActivity;
import com.branenex.eredivisepro.ServedConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigurationTest extends ServedConfig {

    /**
     * Paths under this host map to files written with serve, e.g. SERVER + "psv/config.json" to
     * psv/config.json.
     */
    private static final String SERVER = "https://app-config.example/";

    @Test
    public void stopRequestIsTakenOverAndOpensItsStoreLink() throws Exception {
        MainActivity activity = startOnPage();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A plain page is left to the web view, which returns false.
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE));
        // The expected store link is the storelink value up to the next &, so &x=1 is dropped
        // while the ? inside the link stays.
        assertTrue(client.shouldOverrideUrlLoading(webView, PAGE + "?stoprequest=1&storelink=market://details?id=nl.epro&x=1"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=nl.epro", store.getDataString());
    }

    @Test
    public void redirectOpensUrlWithoutItsLastQueryPartInBrowser() throws Exception {
        WebView webView = webView(startOnPage());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://m.club.example/news?redirect=1", null);
        assertEquals("https://m.club.example/news", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // With two ? marks only ?utm=app goes, so ?redirect=1 stays in the opened URL.
        client.onPageStarted(webView, "https://m.club.example/news?redirect=1?utm=app", null);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://m.club.example/news?redirect=1", browser.getDataString());
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void appSwitcherLoadsOtherConfigsPageAndAddsUserAgentOnce() throws Exception {
        WebView webView = webView(startOnPage());
        serve("other/config.json", config("https://m.other.example/", "EPRO", "1.0"));
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "app://appswitcher?" + SERVER + "other/config.json", null);
        awaitPage(webView, "https://m.other.example/");
        String userAgent = webView.getSettings().getUserAgentString();
        // Applying a second config with the same EPRO agent must not append it again, so the first
        // and last index match.
        assertEquals(userAgent.indexOf(" EPRO"), userAgent.lastIndexOf(" EPRO"));
    }

    @Test
    public void configQueryLoadsDefaultOrLeagueConfigThenPageWithoutQuery() throws Exception {
        // The default page carries ?config=ajax, so the ajax config should be fetched and its page
        // loaded instead.
        serve("mobi15/config.json", config("https://m.epro.example/?config=ajax", "DEFAULT", "1.0"));
        serve("ajax/config.json", config("https://m.epro.example/ajax", "AJAX", "1.0"));
        serve("psv/config.json", config("https://m.epro.example/psv", "PSV", "1.0"));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(caller);
        AppConfiguration config = new AppConfiguration();
        // Arguments after the key are two default config URLs and a league URL with NEWLEAGUE. The
        // test expects ?config=psv to load psv/config.json, since the PSV agent ends up applied.
        config.init(caller, "navpages", SERVER + "mobi15/config.json", SERVER + "mobi15/config.json", SERVER + "NEWLEAGUE/config.json", webView);
        // initWebView installs the client read below; fetchUrl starts the background config fetch.
        config.initWebView();
        config.fetchUrl();
        awaitPage(webView, "https://m.epro.example/ajax");

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The page loads without its query, and the PSV config's user agent replaces DEFAULT.
        client.onPageStarted(webView, "https://m.epro.example/table?config=psv", null);
        awaitPage(webView, "https://m.epro.example/table");
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" PSV"));
        client.onPageStarted(webView, "https://m.epro.example/club?config=default", null);
        awaitPage(webView, "https://m.epro.example/club");
    }

    @Test
    public void configQueryWithoutLeagueUrlsKeepsConfigAndLoadsPageWithoutQuery() throws Exception {
        // Started through MainActivity, the test expects config queries still to load their page
        // without the query.
        WebView webView = webView(startOnPage());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://m.epro.example/table?config=psv", null);
        awaitPage(webView, "https://m.epro.example/table");
        client.onPageStarted(webView, "https://m.epro.example/club?config=default", null);
        awaitPage(webView, "https://m.epro.example/club");
    }

    @Test
    public void defaultUrlNamingConfigWithoutDirectionLoadsThatConfigsPage() throws Exception {
        // The default page is itself a config.json URL with no ?config query, and the page that
        // config names is expected to load.
        serve("mobi15/config.json", config(SERVER + "psv/config.json", "EPRO", "1.0"));
        serve("psv/config.json", config("https://m.epro.example/psv", "PSV", "1.0"));
        awaitPage(webView(start()), "https://m.epro.example/psv");
    }

    @Test
    public void loadingLayoutHidesAtInitShowsOnStartHidesOnFinish() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout loading = new RelativeLayout(caller);
        // The same id 1 is passed to initWebView as its third argument; that layout's animation is
        // what the test watches.
        loading.setId(1);
        caller.setContentView(loading);
        WebView webView = new WebView(caller);
        AppConfiguration config = new AppConfiguration();
        config.init(caller, "navpages", SERVER + "mobi15/config.json", webView);
        config.initWebView(android.R.anim.fade_out, android.R.anim.fade_in, 1);
        // The animation set during initWebView, the one shown again when a page finishes.
        Animation hide = loading.getAnimation();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, PAGE, null);
        // Page start sets a different animation on the layout.
        assertNotSame(hide, loading.getAnimation());
        client.onPageFinished(webView, PAGE);
        assertSame(hide, loading.getAnimation());
    }
}
