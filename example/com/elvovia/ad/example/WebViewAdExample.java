package com.elvovia.ad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.elvovia.ad.WebViewAdHandler;
import com.elvovia.ad.stubs.AdServerStandIn;

/**
 * Example run, not part of mvn test: an Activity with a WebView, the SDK started against the ad
 * server stand-in, and the page's messages played through the WebViewClient that attach installs.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewAdExample {
    /**
     * play() strips the last "/_" of this page URL and decodes the rest to print the message, so a
     * message must stay in that last segment.
     */
    static final String PAGE = "https://ads.example/_/_fivewv_/_";
    WebView webView;

    @Test
    public void run() throws Exception {
        AdServerStandIn standIn = AdServerStandIn.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        this.webView = new WebView(activity);
        parent.addView(this.webView);
        activity.setContentView(parent);
        WebViewAdHandler.start(activity.getApplicationContext(), standIn.url()).attach(this.webView);

        // The reply to the ad request (type 3) is the ad JSON; its iid ties the later beacons and
        // the release message to this ad instance.
        JSONObject ad = new JSONObject(play(PAGE + page("{'_':3,'sl':'slot-banner','af':1}")));
        // The path in src is requested below under the ads.example host.
        String src = ad.getJSONArray("rs").getJSONObject(0).getJSONObject("s").getString("src");
        // The %d takes the beacon kind: 1 and 4 below, which BeaconKind maps to IMPRESSION and
        // REDIRECT.
        String beacon = "{'_':4,'t':%d,'sl':'slot-banner','af':1,'iid':'" + ad.getString("iid") + "','v':1,'its':1,'pt':0}";
        String[] messages = {"{'_':1}", "{'_':2,'msg':'loaded'}", "{'_':5,'msg':'detail'}", String.format(beacon, 1),
                String.format(beacon, 4), "{'_':6}", "{'_':3,'sl':'slot-none','af':1}",
                "{'_':8,'iid':'" + ad.getString("iid") + "'}", String.format(beacon, 1), "not json"};
        // URLs that are not page messages are played too, which prints whether the SDK answers
        // them or returns null.
        play("https://cdn.adnetwork.example/ads.js");
        play("https://example.com/style.css");
        play("https://ads.example" + src);
        for (String message : messages) {
            // The messages are sent in array order, because the beacons and the release refer to
            // the iid that the ad request registered.
            play(PAGE + page(message));
        }

        // The system WebView sets its own frame; Robolectric's does not, so it is set here.
        shadowOf(Looper.getMainLooper()).idle();
        // Uses the parent's width and height as read after the main looper was idled.
        this.webView.new PrivateAccess().super_setFrame(0, 0, parent.getWidth(), parent.getHeight());
        viewability("WebView shown over its whole parent");
        // GONE makes View.isShown() return false, so the next print is taken with the WebView
        // hidden.
        this.webView.setVisibility(View.GONE);
        viewability("WebView gone");

        standIn.await("/error?");
        // Idling again runs posted main-thread work, such as a RedirectTask, before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the intent given to startActivity and does not start it, so the
        // intent can be read back here.
        Intent redirect = shadowOf(activity.getApplication()).getNextStartedActivity();
        System.out.println("redirect opened: " + redirect.getAction() + " " + redirect.getDataString());
        System.out.println("the stand-in received:\n  " + String.join("\n  ", standIn.received));
        standIn.stop();
    }

    /**
     * Single quotes become double quotes so that messages can be written inline; the JSON is then
     * URL-encoded into one path segment, so "{'_':1}" becomes %7B%22_%22%3A1%7D.
     */
    static String page(String message) throws Exception {
        return URLEncoder.encode(message.replace('\'', '"'), "UTF-8");
    }

    /**
     * Calls shouldInterceptRequest on the WebViewClient attached to the WebView and prints the
     * decoded message or the URL. It returns the body text, or null when the SDK leaves the load
     * to the WebView.
     */
    String play(String url) throws Exception {
        WebResourceResponse response = shadowOf(this.webView).getWebViewClient().shouldInterceptRequest(this.webView, url);
        System.out.println(url.contains("_fivewv_") ? URLDecoder.decode(url.substring(url.lastIndexOf('/') + 2), "UTF-8") : url);
        if (response == null) {
            System.out.println("  -> null: the WebView loads it itself");
            return null;
        }
        // For image types only the byte count is printed; other bodies are decoded as UTF-8 text.
        byte[] data = response.getData().readAllBytes();
        String body = response.getMimeType().startsWith("image/") ? data.length + " bytes" : new String(data, StandardCharsets.UTF_8);
        System.out.println("  -> " + response.getMimeType() + " " + body.trim());
        return body;
    }

    /**
     * Advancing the main looper by 200 ms lets delayed main-thread work run before the URL last
     * loaded into the WebView is printed.
     */
    void viewability(String state) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        System.out.println(state + ": " + shadowOf(this.webView).getLastLoadedUrl());
    }
}
