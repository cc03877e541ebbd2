/*
 * Runs under Robolectric against the local server in AdServerStandIn, which records every request
 * it gets, and drives a WebViewAdHandler attached to a WebView in a FrameLayout. Most tests pass
 * URLs through the WebView client the handler installed. Page messages are JSON, URL-encoded after
 * the "/_/_fivewv_/_" marker on PAGE, and the key '_' picks the message kind. Replies are read
 * back as UTF-8 text. Ad-dependent tests first request an ad and reuse the iid and resource
 * entries it returns. Viewability is checked by moving the main looper's clock and reading the
 * last URL loaded into the WebView.
 */
package com.elvovia.ad;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.stubs.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class WebViewAdHandlerTest {
    /**
     * Origin for page messages and resource URLs; resourceSrc prefixes it to a relative src so the
     * request goes back through the interceptor.
     */
    static final String PAGE = "https://ads.example";
    /**
     * Body expected for every rejected request; error() gives {"errorCode":N}, with N the code's
     * numeric value.
     */
    static final String INVALID = error(ErrorCode.WEBVIEW_INVALID_REQUEST);
    /**
     * The two javascript: URLs the viewability test expects the handler to load, setting the page
     * flag to true or false.
     */
    static final String VIEWABLE = "javascript:window.five__document_viewable = true;";
    static final String NOT_VIEWABLE = "javascript:window.five__document_viewable = false;";
    Application app = RuntimeEnvironment.getApplication();
    AdServerStandIn standIn;
    WebViewAdHandler handler;
    WebView webView;

    @Before
    public void setUp() throws Exception {
        // The server must be started before the handler, because WebViewAdHandler.start takes its
        // URL; attach comes last, once the WebView sits in a parent that is the activity's content
        // view, whose size the viewability test reads.
        standIn = AdServerStandIn.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(webView);
        activity.setContentView(parent);
        handler = WebViewAdHandler.start(app, standIn.url());
        handler.attach(webView);
    }

    @After
    public void tearDown() {
        // Stops both servers; the CDN binds the fixed port 443, so one left running would make the
        // next setUp fail to bind.
        standIn.stop();
    }

    static String error(ErrorCode code) {
        return "{\"errorCode\":" + code.getValue() + "}";
    }

    WebResourceResponse load(String url) {
        // Returns what the installed client intercepts; null means the WebView is left to load the
        // URL itself.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);
    }

    /** Sends a page message; ' stands for " in the JSON. */
    String send(String json) throws Exception {
        // For example, {'_':2} becomes {"_":2}, which encodes to %7B%22_%22%3A2%7D, the literal
        // used in logMessagesAreAcknowledgedEmpty.
        return text(load(PAGE + "/_/_fivewv_/_" + URLEncoder.encode(json.replace('\'', '"'), "UTF-8")));
    }

    static String text(WebResourceResponse response) throws Exception {
        // Reads the whole body; a null response would throw here, so this is used only where
        // interception is expected.
        return new String(response.getData().readAllBytes(), UTF_8);
    }

    JSONObject requestAd() throws Exception {
        // Kind 3 with slot-banner and af 1 is answered with ad100; the reply carries iid, ad and
        // rs, which later helpers read.
        return new JSONObject(send("{'_':3,'sl':'slot-banner','af':1}"));
    }

    static String beacon(int kind, String iid) {
        // Kind 4 message; t is the beacon kind, and iid must come from a requestAd reply, since an
        // unknown iid is rejected as invalid.
        return "{'_':4,'t':" + kind + ",'sl':'slot-banner','af':1,'iid':'" + iid + "','v':1,'its':5,'pt':0}";
    }

    static String resourceSrc(JSONObject ad, int index) throws Exception {
        // Each rs entry's s.src is relative, so PAGE is put in front of it.
        return PAGE + ad.getJSONArray("rs").getJSONObject(index).getJSONObject("s").getString("src");
    }

    static String stub(String name) throws Exception {
        // Resolves against the working directory, the same stubs folder the server reads, so the
        // expected bytes match what it served.
        return new String(Files.readAllBytes(new File("stubs", name).toPath()), UTF_8);
    }

    void idle200ms() {
        // Runs every main-looper task due within the next 200 ms, which the viewability test needs
        // after each change before it reads the last URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void startLoadsAdsAndHandsWebViewRequestsToSdk() throws Exception {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Starting the handler asks the server for an ad; await gives null after five seconds,
        // which fails here.
        assertNotNull(standIn.await("/ad?"));
        assertEquals("", send("{'_':2}"));
    }

    @Test
    public void otherUrlsPassThrough() {
        // A URL outside PAGE is not intercepted.
        assertNull(load("https://example.com/page.html"));
    }

    @Test
    public void logMessagesAreAcknowledgedEmpty() throws Exception {
        // The literal is {"_":2} already encoded, to check the reply's MIME type.
        assertEquals("text/plain", load(PAGE + "/_/_fivewv_/_%7B%22_%22%3A2%7D").getMimeType());
        assertEquals("", send("{'_':2,'msg':'hello'}"));
        assertEquals("", send("{'_':5,'msg':'detail'}"));
    }

    @Test
    public void pingAnswersOnePixelPng() throws Exception {
        WebResourceResponse response = load(PAGE + "/_/_fivewv_/_%7B%22_%22%3A6%7D");
        assertEquals("image/png", response.getMimeType());
        // A PNG begins with a byte that is not valid UTF-8, so decoding turns it into U+FFFD,
        // followed by "PNG".
        assertTrue(text(response).startsWith("\uFFFDPNG"));
    }

    @Test
    public void badInputIsInvalidRequest() throws Exception {
        // %E0%A4%A ends in a truncated escape, so the message cannot even be URL-decoded.
        assertEquals(INVALID, text(load(PAGE + "/_/_fivewv_/_%E0%A4%A")));
        // In order: not JSON, no kind, unknown kind, kind 7 with an unknown '__', kind 8 without
        // iid, unknown af, no sl, unknown beacon kind and unknown iid; each is passed as the
        // assertion message so a failure names its case.
        String[] messages = {"not json", "{}", "{'_':99}", "{'_':7,'__':99}", "{'_':8}",
                "{'_':3,'sl':'slot-banner','af':99}", "{'_':3,'af':1}", beacon(99, "x"), beacon(1, "unknown")};
        for (String json : messages) {
            assertEquals(json, INVALID, send(json));
        }
    }

    @Test
    public void envGivesAdRequestUrlAndMediaIds() throws Exception {
        // The media config arrives from the server in the background; this poll has no time limit.
        while (handler.cacheManager.currentState().mediaConfig == null) {
            Thread.sleep(10);
        }
        JSONObject env = new JSONObject(send("{'_':1}"));
        String adRequest = env.getString("adRequest");
        assertTrue(adRequest.startsWith(standIn.url() + "/ad?"));
        assertTrue(adRequest.contains("model=" + URLEncoder.encode(Build.MODEL, "UTF-8")));
        // The session parameter must equal what the context provider reports.
        assertTrue(adRequest.contains("sid=" + handler.contextProvider.sessionInfo()));
        assertEquals("[\"wv-media-1\",\"wv-media-2\"]", env.getJSONArray("webViewMediaIds").toString());
        // No media config loaded: an empty list.
        WebViewAdHandler unloaded = WebViewAdHandler.start(app, "http://localhost:1");
        // Called on the interceptor directly, because this second handler was never attached to
        // the WebView.
        WebResourceResponse empty = unloaded.interceptor.interceptRequest(webView, PAGE + "/_/_fivewv_/_%7B%22_%22%3A1%7D");
        assertTrue(text(empty).contains("\"webViewMediaIds\":[]"));
    }

    @Test
    public void adRequestGivesInstanceAdAndCachedResources() throws Exception {
        JSONObject reply = requestAd();
        // The instance id begins with the ad id.
        assertTrue(reply.getString("iid").startsWith("ad100"));
        assertEquals("ad100", reply.getJSONObject("ad").getString("id"));
        assertEquals(2, reply.getJSONArray("rs").length());
        // key is the resource's absolute server URL, while s.src is the relative path served from
        // the cache.
        assertEquals(standIn.url() + "/res/creative.html", reply.getJSONArray("rs").getJSONObject(0).getString("key"));
    }

    @Test
    public void failedAdRequestIsLoggedReportedAndReturned() throws Exception {
        // slot-none makes the server give no ad, and the page receives NO_AD.
        assertEquals(error(ErrorCode.NO_AD), send("{'_':3,'sl':'slot-none','af':1}"));
        assertTrue(ShadowLog.getLogsForTag(Logger.TAG).get(0).msg.contains("NO_AD"));
        String report = standIn.await("/error?");
        // The report must carry the numeric code and the slot.
        assertTrue(report, report.contains("code=" + ErrorCode.NO_AD.getValue()) && report.contains("sl=slot-none"));
    }

    @Test
    public void cachedResourceServesFileWithItsMimeType() throws Exception {
        // The first resource comes from the cache with its own MIME type and the same bytes the
        // server served.
        WebResourceResponse response = load(resourceSrc(requestAd(), 0));
        assertEquals("text/html", response.getMimeType());
        assertEquals(stub("res/creative.html"), text(response));
    }

    @Test
    public void cachedResourceFailures() throws Exception {
        JSONObject reply = requestAd();
        // Kind 7, '__' 1 with a local path outside the cache is refused, while '__' 3 needs no iid
        // and is acknowledged empty.
        assertEquals(INVALID, send("{'_':7,'__':1,'iid':'" + reply.getString("iid") + "','lp':'/etc/hosts'}"));
        assertEquals("", send("{'_':7,'__':3}"));
        // Once the cached file is gone, its src answers STORAGE_ERROR.
        handler.cacheManager.fileFor(standIn.url() + "/res/logo.svg").delete();
        assertEquals(error(ErrorCode.STORAGE_ERROR), text(load(resourceSrc(reply, 1))));
    }

    @Test
    public void beaconIsSentAndImpressionKindsCount() throws Exception {
        String iid = requestAd().getString("iid");
        assertEquals("", send(beacon(1, iid)));
        // The prefix pins the parameter order ad, sl, af, t.
        String sent = standIn.await("/beacon?ad=ad100&sl=slot-banner&af=1&t=1&");
        assertTrue(sent, sent.contains("cid=") && sent.contains("ep=webview"));
        // Beacon kind 1 counts as an impression; kind 5 is sent to the server but leaves the count
        // at 1.
        assertEquals(1, handler.impressionTracker.impressions);
        send(beacon(5, iid));
        assertNotNull(standIn.await("/beacon?ad=ad100&sl=slot-banner&af=1&t=5&"));
        assertEquals(1, handler.impressionTracker.impressions);
    }

    @Test
    public void redirectOpensBrowserWithoutClickIdOrEntryPoint() throws Exception {
        String iid = requestAd().getString("iid");
        assertEquals("", send(beacon(4, iid)));
        Intent intent = null;
        // Polls for up to five seconds, idling the main looper on each pass so work queued there
        // runs.
        for (int i = 0; i < 500 && intent == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        String url = intent.getDataString();
        // The browser gets the beacon URL, but without the cid and ep parameters.
        assertTrue(url, url.startsWith(standIn.url() + "/beacon?ad=ad100&") && !url.contains("cid=") && !url.contains("ep="));
        // Nothing can open it: a warning names the ad.
        shadowOf(app).checkActivities(true);
        send(beacon(4, iid));
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag(Logger.TAG).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowLog.getLogsForTag(Logger.TAG).get(0).msg.contains("ad100"));
    }

    @Test
    public void releasedInstanceIsForgotten() throws Exception {
        JSONObject reply = requestAd();
        String iid = reply.getString("iid");
        // Kind 8 releases the instance; afterwards its resources and beacons are invalid.
        assertEquals("", send("{'_':8,'iid':'" + iid + "'}"));
        assertEquals(INVALID, text(load(resourceSrc(reply, 0))));
        assertEquals(INVALID, send(beacon(1, iid)));
    }

    @Test
    public void adsScriptIsReplacedByCdnScript() throws Exception {
        // The query string is ignored: the script comes from the CDN server on port 443.
        WebResourceResponse response = load("https://cdn.adnetwork.example/ads.js?v=1");
        assertEquals("text/javascript", response.getMimeType());
        assertEquals(stub("adswv.js"), text(response));
        // With the CDN stopped, fetching the script yields NETWORK_ERROR.
        standIn.cdn.stop(0);
        assertEquals(error(ErrorCode.NETWORK_ERROR), text(load("https://cdn.adnetwork.example/ads.js")));
    }

    @Test
    public void viewabilityIsWrittenOnceOnEachChange() {
        // Lets pending layout run, so the parent has a size to read.
        shadowOf(Looper.getMainLooper()).idle();
        View parent = (View) webView.getParent();
        // Robolectric's WebView gets no frame from layout; set it as the system WebView would.
        webView.new PrivateAccess().super_setFrame(0, 0, parent.getWidth(), parent.getHeight() / 2);
        idle200ms();
        assertNull(shadowOf(webView).getLastLoadedUrl());
        webView.new PrivateAccess().super_setFrame(0, 0, parent.getWidth(), parent.getHeight() / 2 + 1);
        idle200ms();
        assertEquals(VIEWABLE, shadowOf(webView).getLastLoadedUrl());
        // Another URL is loaded and stays the last one, showing the flag is not rewritten while
        // the state is unchanged.
        webView.loadUrl("about:blank");
        idle200ms();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        // Hiding the view, showing it again and turning the screen off each change the state, so
        // each writes the flag once.
        webView.setVisibility(View.GONE);
        idle200ms();
        assertEquals(NOT_VIEWABLE, shadowOf(webView).getLastLoadedUrl());
        webView.setVisibility(View.VISIBLE);
        idle200ms();
        assertEquals(VIEWABLE, shadowOf(webView).getLastLoadedUrl());
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        idle200ms();
        assertEquals(NOT_VIEWABLE, shadowOf(webView).getLastLoadedUrl());
    }
}
