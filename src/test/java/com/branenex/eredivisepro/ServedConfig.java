package com.branenex.eredivisepro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import configserver.ConfigServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

/** Tests' base: a temporary folder served as the config server, and the app's main screen on it. */
public abstract class ServedConfig {

    /**
     * Only compared with recorded URLs; the shadow web view fetches nothing from it.
     */
    public static final String PAGE = "https://m.eredivisiepro.example/home";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ConfigServer server;

    @Before
    public void serve() throws Exception {
        // The rule has created the folder before this runs; each test starts empty, so any path
        // not served answers 404.
        server = new ConfigServer(folder.getRoot().toPath());
        // Proxy settings are JVM-wide and stay after close; each test points them at its own
        // server again.
        server.proxy();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    /** Serves json at the config server's path, e.g. "mobi15/config.json". */
    public void serve(String path, String json) throws Exception {
        Path file = folder.getRoot().toPath().resolve(path);
        Files.createDirectories(file.getParent());
        // Single quotes become double ones so JSON can be written unescaped in Java strings; a
        // value can never hold a literal '.
        Files.writeString(file, json.replace('\'', '"'));
    }

    /** A config with the given first page, user agent and forced version, and a rate limit of 2. */
    public static String config(String page, String userAgent, String version) {
        return "{'config': {'navpages': {'default': '" + page + "'}, 'webViewUserAgent': {'android': '" + userAgent + "'},"
                + " 'version': {'android': {'enableforce': 1, 'value': '" + version + "', 'storelink': 'market://x'}}},"
                + " 'taldenix': {'limit': 2}}";
    }

    /**
     * Does not wait: the config fetch may still be running when this returns.
     */
    public MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Serves a config for PAGE with the installed version and starts the main screen on it. */
    public MainActivity startOnPage() throws Exception {
        serve("mobi15/config.json", config(PAGE, "EPRO", "1.0"));
        MainActivity activity = start();
        awaitPage(webView(activity), PAGE);
        return activity;
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** Idles the main looper until done holds, the config fetches running on their own threads. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds; posted callbacks run only when the main looper
        // is idled.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void awaitPage(WebView webView, String url) throws InterruptedException {
        // Exact match, so a URL differing only in query or trailing slash never counts.
        await(() -> url.equals(shadowOf(webView).getLastLoadedUrl()));
    }
}
