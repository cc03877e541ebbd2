/*
 * Builds the ad request, beacon and error URLs by appending key=value pairs to the server URL plus
 * a path that ends in '?'. Each value goes through String.valueOf and then UTF-8 URL encoding, so
 * a null value is sent as the text "null".
 */
package com.elvovia.ad.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.beacon.BeaconRecord;
import com.elvovia.ad.internal.context.AdRequestParams;

/** 広告サーバーへのURLを作る。値はURLエンコードする。 */
public class UrlBuilder {
    /** The entry point sent with beacons: the ad was shown through the WebView. */
    public static final String ENTRY_POINT = "webview";

    public final String serverUrl;

    public UrlBuilder(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String buildAdRequestUrl(AdRequestParams params) {
        StringBuilder url = new StringBuilder(this.serverUrl).append("/ad?");
        append(url, "os", params.device.osVersion);
        append(url, "model", params.device.model);
        append(url, "app", params.device.appPackage);
        append(url, "sid", params.sessionId);
        return url.toString();
    }

    /**
     * Pairs are added in a fixed order. Booleans are sent as 1 or 0 and the mode by its name,
     * giving for example ad=a1&sl=slot-banner&af=1&t=1&m=NORMAL&v=1&r=0&pt=0&its=1&pl=-1.0 before
     * the optional cid and ep.
     */
    public String buildBeaconUrl(Beacon beacon) {
        StringBuilder url = new StringBuilder(this.serverUrl).append("/beacon?");
        append(url, "ad", beacon.ad.id);
        append(url, "sl", beacon.slotContext.slotId);
        append(url, "af", beacon.slotContext.format.value);
        append(url, "t", beacon.kind.value);
        append(url, "m", beacon.mode.name());
        append(url, "v", beacon.viewable ? 1 : 0);
        append(url, "r", beacon.retry ? 1 : 0);
        append(url, "pt", beacon.pixelType);
        append(url, "its", beacon.impressionTimestamp);
        append(url, "pl", beacon.playTime);
        // クリックIDとエントリーポイントはフラグが立っている間だけ付ける。
        if (beacon.sendClickId) {
            // A new random UUID is made on every build, so two builds of the same beacon carry
            // different click ids.
            append(url, "cid", UUID.randomUUID());
        }
        if (beacon.sendEntryPoint) {
            append(url, "ep", ENTRY_POINT);
        }
        return url.toString();
    }

    /**
     * The ad pair is left out when the record has no ad.
     */
    public String buildErrorUrl(BeaconRecord record) {
        StringBuilder url = new StringBuilder(this.serverUrl).append("/error?");
        append(url, "code", record.error.getCode().getValue());
        append(url, "sl", record.slotContext.slotId);
        append(url, "af", record.slotContext.format.value);
        if (record.ad != null) {
            append(url, "ad", record.ad.id);
        }
        return url.toString();
    }

    /**
     * Adds '&' unless the URL still ends with the path's '?', so the first pair follows '?'
     * directly; key a with value "x y" after "/beacon?" gives "/beacon?a=x+y". The url must not be
     * empty, and every builder above starts it with a path ending in '?'.
     */
    private static void append(StringBuilder url, String key, Object value) {
        if (url.charAt(url.length() - 1) != '?') {
            url.append('&');
        }
        try {
            url.append(key).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8は常にサポートされている。
            throw new RuntimeException(e);
        }
    }
}
