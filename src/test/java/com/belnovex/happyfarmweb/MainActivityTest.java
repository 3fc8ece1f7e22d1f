/*
 * Robolectric tests of the main screen, run against the local portal server that PortalTestBase
 * starts: the start page and WebView settings, the saved screen size, the progress bar and page
 * music tied to page loads and the lifecycle, game links handed to GameActivity, bundled images
 * and sounds served from assets, and exit on a second back press. Most tests use launch(), which
 * also waits for the update check to answer before assertions run.
 */
package com.belnovex.happyfarmweb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belnovex.happyfarmweb.activity.GameActivity;
import com.belnovex.happyfarmweb.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PortalTestBase {

    /**
     * The start page MainActivity is expected to load in onCreate; also passed to the client
     * callbacks below.
     */
    private static final String LOGIN = "http://www.farm-portal.example/mobile/login.html";

    @Test
    public void launchShowsPortalWithJavaScriptAndSavesScreenSize() {
        // Only create() runs, so the last loaded URL is still the start page rather than the music
        // script that resume loads.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        WebView wv = activity.findViewById(R.id.main_wv);

        assertEquals(LOGIN, shadowOf(wv).getLastLoadedUrl());
        assertTrue(wv.getSettings().getJavaScriptEnabled());
        assertTrue(wv.getSettings().getDomStorageEnabled());
        SharedPreferences screen = activity.getSharedPreferences("ScreenSize", Context.MODE_PRIVATE);
        // Only positive values are required; the stored numbers depend on Robolectric's default
        // display.
        assertTrue(screen.getInt("screen_width", 0) > 0);
        assertTrue(screen.getInt("screen_height", 0) > 0);
    }

    @Test
    public void progressBarFollowsPageLoadAndMusicFollowsLifecycle() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        WebView wv = activity.findViewById(R.id.main_wv);
        View bar = activity.findViewById(R.id.main_pb);
        // The client is taken from the shadow so its callbacks can be driven directly, without a
        // real page load.
        WebViewClient client = shadowOf(wv).getWebViewClient();

        client.onPageStarted(wv, LOGIN, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        client.onPageFinished(wv, LOGIN);
        assertEquals(View.GONE, bar.getVisibility());
        // Finishing a page starts the page's music through a javascript: URL, which the shadow
        // records as the last loaded URL.
        assertEquals("javascript:musicPlay()", shadowOf(wv).getLastLoadedUrl());

        // Pausing and resuming the controller must swap the music call, so the page's music
        // follows the activity's foreground state.
        controller.pause();
        assertEquals("javascript:musicPause()", shadowOf(wv).getLastLoadedUrl());
        controller.resume();
        assertEquals("javascript:musicPlay()", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void gameLinkOpensGameActivityOtherLinksStay() throws Exception {
        MainActivity activity = launch().get();
        WebView wv = activity.findViewById(R.id.main_wv);
        WebViewClient client = shadowOf(wv).getWebViewClient();

        // A portal page returns false, so the WebView loads it itself and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(wv, "http://www.farm-portal.example/mobile/farm.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        String game = "http://game.farm-portal.example/play/1";
        // A URL on the game host is taken over: true is returned and GameActivity is started with
        // the URL in the Url extra.
        assertTrue(client.shouldOverrideUrlLoading(wv, game));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(game, intent.getStringExtra("Url"));

        // setup() runs the full lifecycle; the game WebView is the content view, so it is found as
        // child 0 of the content frame.
        GameActivity gameActivity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        WebView shown = (WebView) ((ViewGroup) gameActivity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(game, shadowOf(shown).getLastLoadedUrl());
        assertTrue(shown.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void bundledImagesAndSoundsComeFromAssets() throws Exception {
        MainActivity activity = launch().get();
        WebView wv = activity.findViewById(R.id.main_wv);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        byte[] logo;
        // The expected bytes come straight from the app's assets, the same file the client must
        // serve.
        try (InputStream in = activity.getAssets().open("statics/images/logo.png")) {
            logo = in.readAllBytes();
        }

        String url = "http://www.farm-portal.example/statics/images/logo.png";
        // Both the String overload and the WebResourceRequest overload are exercised, and each
        // must give the same MIME type and bytes.
        WebResourceResponse old = client.shouldInterceptRequest(wv, url);
        WebResourceResponse current = client.shouldInterceptRequest(wv, request(url));
        for (WebResourceResponse response : Arrays.asList(old, current)) {
            assertEquals("image/png", response.getMimeType());
            assertArrayEquals(logo, response.getData().readAllBytes());
        }

        // not held by the app, not under statics/images/, or not an image or sound: to the network
        assertNull(client.shouldInterceptRequest(wv, "http://www.farm-portal.example/statics/images/none.gif"));
        // Each null case hits a different rule: none.gif and none.mp3 are not in the assets,
        // logo.png at the site root sits outside statics/images/, and logo.png.js has a non-media
        // extension; null leaves the request to the WebView.
        assertNull(client.shouldInterceptRequest(wv, request("http://www.farm-portal.example/statics/images/none.mp3")));
        assertNull(client.shouldInterceptRequest(wv, "http://www.farm-portal.example/logo.png"));
        assertNull(client.shouldInterceptRequest(wv, request("http://www.farm-portal.example/statics/images/logo.png.js")));
    }

    /**
     * Minimal request for the newer overload: only getUrl carries data, the rest answers as for a
     * plain GET subresource.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void doubleBackWithinTwoSecondsExits() throws Exception {
        MainActivity activity = launch().get();
        WebView wv = activity.findViewById(R.id.main_wv);

        // The first press shows the exit cue but keeps the activity and its music running.
        back(activity);
        assertEquals(activity.getString(R.string.exit_cue), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("javascript:musicPlay()", shadowOf(wv).getLastLoadedUrl());

        // after 2 s the first press is forgotten
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        // Clearing the toast record makes the next check prove a fresh cue; 2001 ms is just past
        // the two-second window, so this press counts as a first press again.
        ShadowToast.reset();
        back(activity);
        assertEquals(activity.getString(R.string.exit_cue), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A second press inside the window loads about:blank into the WebView and finishes the
        // activity.
        back(activity);
        assertEquals("about:blank", shadowOf(wv).getLastLoadedUrl());
        assertTrue(activity.isFinishing());
    }

    /**
     * Dispatches a full down-and-up pair, as a real key press produces.
     */
    private static void back(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
