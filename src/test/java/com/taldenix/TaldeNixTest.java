/*
 * Counts finished pages through the main screen's web view client. The TaldeNix prompt script is
 * expected once two distinct pages without # have finished, and again after an unsuccessful
 * rating. After a successful rating it never appears, even on a new main screen.
 */
package com.taldenix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.branenex.eredivisepro.ServedConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rate prompt as MainActivity registers it, with the served config's limit of 2 pages. */
@RunWith(RobolectricTestRunner.class)
public class TaldeNixTest extends ServedConfig {

    private static final String PROMPT = "javascript:TaldeNix.init('android');";

    /**
     * Loading about:blank first means the prompt can be the last loaded URL only if this finish
     * loaded it.
     */
    private static boolean prompts(WebView webView, String finishedPage) {
        webView.loadUrl("about:blank");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, finishedPage);
        return PROMPT.equals(shadowOf(webView).getLastLoadedUrl());
    }

    private static void callback(WebView webView, String result) {
        // The stoprequest query sends the URL to the app, which reads ratemyappcallback as the
        // rating outcome.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PAGE + "?stoprequest&ratemyappcallback=" + result);
    }

    @Test
    public void promptsAtLimitOfDistinctPagesUntilRatedForGood() throws Exception {
        WebView webView = webView(startOnPage());
        assertFalse(prompts(webView, PAGE));
        assertFalse("the same page again is not counted", prompts(webView, PAGE));
        assertFalse("a page with # never prompts", prompts(webView, PAGE + "#top"));
        assertTrue(prompts(webView, PAGE + "/a"));

        // After an unsuccessful rating the count starts over: /b is the first page and /c reaches
        // the limit.
        callback(webView, "unsuccessfulRate");
        assertFalse(prompts(webView, PAGE + "/b"));
        assertTrue(prompts(webView, PAGE + "/c"));

        callback(webView, "successfulRate");
        assertFalse(prompts(webView, PAGE + "/d"));
        assertFalse(prompts(webView, PAGE + "/e"));

        // A fresh main screen still does not prompt, so a successful rating outlives the activity.
        webView = webView(start());
        awaitPage(webView, PAGE);
        assertFalse(prompts(webView, PAGE + "/f"));
        assertFalse(prompts(webView, PAGE + "/g"));
    }
}
