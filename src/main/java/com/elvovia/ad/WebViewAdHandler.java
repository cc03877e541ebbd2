/*
 * Builds the SDK parts and serves an ad page in a WebView by intercepting its resource requests.
 * One ad script URL is proxied. URLs carrying the marker path are decoded as JSON messages and
 * dispatched on the integer in "_". An ad request selects an ad, stores its instance in a map
 * under a fresh id, and returns its JSON plus resource entries. Those entries point back to the
 * interceptor as SDK-specified messages that stream cached files. Beacons, cached-file requests
 * and releases find the instance by that id. start creates the components and queues a repository
 * load, and attach installs the interceptor and begins viewability polling.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elvovia.ad.internal.Charsets;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.beacon.BeaconKind;
import com.elvovia.ad.internal.adselector.AdPicker;
import com.elvovia.ad.internal.adselector.AdRepository;
import com.elvovia.ad.internal.adselector.AdSelector;
import com.elvovia.ad.internal.adselector.SelectionConfig;
import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.beacon.BeaconMode;
import com.elvovia.ad.internal.beacon.BeaconRecord;
import com.elvovia.ad.internal.bgtask.BgTask;
import com.elvovia.ad.internal.cache.AssetCache;
import com.elvovia.ad.internal.cache.CachedFile;
import com.elvovia.ad.internal.context.AdCandidates;
import com.elvovia.ad.internal.context.AdInstance;
import com.elvovia.ad.internal.context.AdSlotContext;
import com.elvovia.ad.internal.context.ContextProvider;
import com.elvovia.ad.internal.context.AdRequestParams;
import com.elvovia.ad.internal.context.PickedAd;
import com.elvovia.ad.internal.exception.AdException;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.TaskManager;
import com.elvovia.ad.internal.UrlBuilder;

/** WebView上の広告とSDKの間のやり取りに必要な依存を保持する。 */
public class WebViewAdHandler {
    public final Context context;
    public final ContextProvider contextProvider;

    /** WebView api level 11以降で使えるWebViewRequestInterceptorの実装。 */
    @TargetApi(11)
    public static class RequestInterceptor implements WebViewRequestInterceptor {
        /**
         * The same map object as the owner's adInstances. handleAdRequest adds ids, RELEASE_AD
         * removes them, and beacons and cached-resource requests read them.
         */
        public Map<String, AdInstance> adInstances;
        public Context context;
        public ContextProvider contextProvider;
        public AdSelector adSelector;
        public TaskManager taskManager;
        public ImpressionTracker impressionTracker;
        public UrlBuilder urlBuilder;
        public HttpClient httpClient;
        public AssetCache cacheManager;
        public Logger logger;

        @Override
        public WebResourceResponse interceptRequest(WebView view, final String url) {
            // Requests for the network's ads.js are answered with adswv.js fetched through
            // HttpClient. A failed fetch returns the JSON error body in place of the script.
            if (url.contains("//cdn.adnetwork.example/ads.js")) {
                Result<HttpResponse> httpResponseResult =
                        httpClient.request("https://cdn.adnetwork.example/adswv.js", "GET", null);
                if (!httpResponseResult.success) {
                    return errorResponse(httpResponseResult.error);
                }
                HttpResponse httpResponse = httpResponseResult.value;
                // The raw body is preferred; text is used only when there is no body, and it is
                // sent as UTF-8 to match the declared charset. With neither, the script is empty.
                byte[] data = httpResponse.body != null ?
                        httpResponse.body : httpResponse.text != null ?
                        httpResponse.text.getBytes(Charsets.UTF_8) : new byte[0];
                InputStream inputStream = new ByteArrayInputStream(data);
                return new WebResourceResponse("text/javascript", "UTF-8", inputStream);
            }

            // Returning null lets the WebView load every other URL normally.
            if (!url.contains("_/_fivewv_/_")) {
                return null;
            }

            // 最後の'/'に続く'_'の後ろが、URLエンコードされたJSONメッセージ。
            final String encodedJson = url.substring(url.lastIndexOf('/') + 2);
            String receivedJson;
            try {
                // A malformed percent sequence throws here and is answered as an invalid request
                // instead of reaching the JSON parser.
                receivedJson = URLDecoder.decode(encodedJson, "UTF-8");
            } catch (Throwable e) {
                ExceptionReporter.report(e);
                return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }

            JSONObject json;
            try {
                json = new JSONObject(receivedJson);
            } catch (Throwable e) {
                ExceptionReporter.report(e);
                return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            try {
                // A missing or non-integer "_" throws and lands in the outer catch, which returns
                // the invalid-request body.
                int messageValue = json.getInt("_");
                // Linear search by numeric value. Every case returns, so the loop ends only when
                // no constant matches, and control falls to the throw below.
                for (MessageType messageType : MessageType.values()) {
                    if (messageType.value != messageValue) {
                        continue;
                    }
                    // LOG and VERBOSE_LOG are both only acknowledged with an empty body.
                    switch (messageType) {
                        case ENV: {
                            // env
                            return handleEnvRequest();
                        }
                        case LOG: {
                            // log
                            return emptyResponse();
                        }
                        case AD_REQUEST: {
                            // ad request
                            return handleAdRequest(json);
                        }
                        case BEACON: {
                            // beacon
                            return handleBeacon(json);
                        }
                        case VERBOSE_LOG: {
                            // log
                            return emptyResponse();
                        }
                        case PING: {
                            // ping
                            return pixelResponse();
                        }
                        case SDK_SPECIFIED: {
                            // sdk specified
                            return handleSdkSpecified(json);
                        }
                        case RELEASE_AD: {
                            // release ad
                            String iid;
                            try {
                                iid = json.getString("iid");
                            } catch (Throwable e) {
                                ExceptionReporter.report(e);
                                return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_REQUEST));
                            }
                            // Removing an id that is not present does nothing, so a repeated
                            // release still gets the empty acknowledgement.
                            adInstances.remove(iid);
                            return emptyResponse();
                        }
                        // Reached only by a MessageType constant that has no case above.
                        default: {
                            return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_REQUEST));
                        }
                    }
                }
                // Thrown only so the catch below reports it; the page still receives the
                // invalid-request JSON, not an exception.
                throw new AdException(ErrorCode.ENUM_UNKNOWN_WEB_VIEW_SDK_MESSAGE_TYPE, messageValue);
            } catch (Throwable e) {
                ExceptionReporter.report(e);
                return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
        }

        /**
         * Turns a page beacon into a Beacon for a registered instance. Keys read are t, sl, af,
         * iid, v, its and pt. Redirect beacons open a browser; every other kind is queued for
         * sending and may count as an impression.
         */
        public final WebResourceResponse handleBeacon(JSONObject json) {
            BeaconKind beaconKind;
            String slotId;
            FiveAdFormat format;
            String instanceId;
            boolean viewable;
            long timestamp;
            int pixelType;
            try {
                beaconKind = BeaconKind.fromValue(json.getInt("t"));
                slotId = json.getString("sl");
                format = FiveAdFormat.fromValue(json.getInt("af"));
            } catch (Throwable e) {
                ExceptionReporter.report(e);
                return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            // A null format is rejected the same way as a missing key.
            if (format == null) {
                return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            AdSlotContext adSlotContext = contextProvider.createSlotContext(slotId, format, false, true);
            try {
                instanceId = json.getString("iid");
                // Any v other than 1, for example 0 or 2, counts as not viewable.
                viewable = json.getInt("v") == 1;
                timestamp = json.getLong("its");
                pixelType = json.getInt("pt");
            } catch (Throwable e) {
                ExceptionReporter.report(e);
                return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            AdInstance adInstance = adInstances.get(instanceId);
            // Ids exist only from handleAdRequest until RELEASE_AD, so beacons outside that span
            // are rejected.
            if (adInstance == null) {
                return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            if (beaconKind == BeaconKind.REDIRECT) {
                // Copies captured by the anonymous Task below.
                final AdInstance finalAdInstance = adInstance;
                final BeaconKind finalBeaconKind = beaconKind;
                final AdSlotContext finalAdSlotContext = adSlotContext;
                final long finalTimestamp = timestamp;
                final boolean finalViewable = viewable;
                final int finalPixelType = pixelType;
                // リダイレクト先URLの生成は別スレッドで行い、ブラウザの起動はメインスレッドで行う。
                new Thread(new Task() {
                    @Override
                    public void execute() {
                        Ad ad = finalAdInstance.ad;
                        Beacon beacon = new Beacon(
                                ad,
                                finalAdSlotContext,
                                finalBeaconKind,
                                BeaconMode.NORMAL,
                                finalViewable,
                                false,
                                finalPixelType,
                                finalTimestamp,
                                -1.0);
                        // Both flags are set before buildBeaconUrl is called, so the redirect URL
                        // is built with them turned off.
                        beacon.sendClickId = false;
                        beacon.sendEntryPoint = false;
                        String redirectUrlStr = urlBuilder.buildBeaconUrl(beacon);
                        Uri redirectUrl = Uri.parse(redirectUrlStr);
                        Intent intent = new Intent(Intent.ACTION_VIEW, redirectUrl);
                        // NEW_TASK lets the intent be started from a context that is not an
                        // Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        RedirectTask redirectTask = new RedirectTask(RequestInterceptor.this, ad, intent, beacon);
                        // Posted to the main looper because this code runs on the worker thread
                        // started above.
                        new Handler(Looper.getMainLooper()).post(redirectTask);
                    }
                }).start();
                return emptyResponse();
            }
            Beacon beacon = new Beacon(
                    adInstance.ad,
                    adSlotContext,
                    beaconKind,
                    BeaconMode.NORMAL,
                    viewable,
                    false,
                    pixelType,
                    timestamp,
                    -1.0);
            // Uses the task manager's own URL builder and HTTP client, not this interceptor's
            // fields.
            taskManager.taskQueue.enqueue(new BgTask(beacon, taskManager.urlBuilder, taskManager.httpClient));
            // The beacon is queued first for every non-redirect kind; only these three kinds also
            // notify the impression tracker.
            if (beaconKind == BeaconKind.IMPRESSION || beaconKind == BeaconKind.VIMP || beaconKind == BeaconKind.VIEW_THROUGH) {
                this.impressionTracker.onImpression();
            }
            return emptyResponse();
        }

        /**
         * Selects an ad for the page's slot in three steps: find candidates, pick one, create an
         * instance. The first failing step short-circuits into a logged and reported error. On
         * success, the instance is registered under a new id and returned as JSON.
         */
        public final WebResourceResponse handleAdRequest(JSONObject json) {
            FiveAdFormat format;
            String slotId;
            try {
                format = FiveAdFormat.fromValue(json.getInt("af"));
            } catch (Throwable e) {
                ExceptionReporter.report(e);
                return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            if (format == null) {
                return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            try {
                slotId = json.getString("sl");
            } catch (Throwable e) {
                ExceptionReporter.report(e);
                return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            AdSlotContext adSlotContext = contextProvider.createSlotContext(slotId, format, false, true);
            AdSelector selector = this.adSelector;
            Result<AdCandidates> candidatesResult =
                    selector.adRepository.findCandidates(adSlotContext, selector.selectionConfig);
            Result<AdInstance> adResult;
            if (!candidatesResult.success) {
                // Each failure is carried in a Result, so the single error branch below handles
                // all three steps.
                adResult = Result.failure(candidatesResult.error);
            } else {
                AdCandidates candidates = candidatesResult.value;
                Result<PickedAd> pickedResult = selector.adPicker.pick(candidates);
                if (!pickedResult.success) {
                    adResult = Result.failure(pickedResult.error);
                } else {
                    adResult = selector.adRepository.createInstance(pickedResult.value, candidates, false);
                }
            }
            // 広告取得に失敗した場合は、エラーを記録して返す。
            if (!adResult.success) {
                logger.w(adResult.error.describe());
                BeaconRecord record = new BeaconRecord(
                        null,
                        adSlotContext,
                        adResult.error,
                        null,
                        0L);
                // Reported before the error response is returned, so the failure is recorded even
                // though the page sees only the error code.
                this.taskManager.reportError(record);
                return errorResponse(adResult.error);
            }
            AdInstance adInstance = adResult.value;
            // The ad id plus a random UUID keeps ids distinct when the same ad is served twice.
            // For example, ad "a1" gets "a1" followed by a 36-character UUID.
            String instanceId = adInstance.ad.id + UUID.randomUUID().toString();
            // Registered before the response is built, so later beacons and resource requests
            // carrying this id can find the instance.
            this.adInstances.put(instanceId, adInstance);
            JSONObject root = null;
            try {
                root = new JSONObject();
                // 広告のインスタンスに紐づく識別子
                root.put("iid", instanceId);
                // The ad's stored JSON text is parsed again so it nests as an object, not a
                // string; text that does not parse leads to the invalid-response error.
                root.put("ad", new JSONObject(adInstance.ad.json));
                JSONArray adResourcesJson = new JSONArray();
                for (AdResource adResource : adInstance.ad.resources) {
                    CachedFile cachedFile = adInstance.cachedFiles.find(adResource);
                    // Resources with no cached file are left out of "rs", so the page only gets
                    // entries it can read back through handleSdkSpecified.
                    if (cachedFile == null) {
                        continue;
                    }
                    adResourcesJson.put(buildResourceEntry(instanceId, cachedFile, adResource));
                }
                root.put("rs", adResourcesJson);
                byte[] data = root.toString().getBytes(Charsets.UTF_8);
                InputStream inputStream = new ByteArrayInputStream(data);
                return new WebResourceResponse("application/json", "UTF-8", inputStream);
            } catch (Throwable e) {
                ExceptionReporter.report(e);
                return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_RESPONSE));
            }
        }

        /**
         * WebViewに埋め込まれている広告マテリアルに返すリソース情報となるJSONObjectを生成する。
         */
        public final JSONObject buildResourceEntry(String adInstanceId, @NonNull CachedFile cachedFile, @NonNull AdResource originalAdResource) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("key", originalAdResource.url);

            JSONObject s = new JSONObject();
            // キャッシュ済みファイルをSDKから読み出させるためのメッセージ
            JSONObject sdkMessage = new JSONObject();
            sdkMessage.put("_", MessageType.SDK_SPECIFIED.value);
            sdkMessage.put("__", SpecifiedMessageType.CACHED_RESOURCE.value);
            sdkMessage.put("iid", adInstanceId);
            // handleSdkSpecified compares this exact string against the instance's cached files,
            // so it must be the same getLocalPath value.
            sdkMessage.put("lp", cachedFile.getLocalPath());
            String encodedValue;
            try {
                // The prefix makes both checks in interceptRequest pass: the marker is found, and
                // the substring after the last '/' drops the leading '_', leaving just the encoded
                // JSON.
                encodedValue = "/_/_fivewv_/_" + URLEncoder.encode(sdkMessage.toString(), "UTF-8");
            } catch (Throwable e) {
                // encodingサポートはプラットフォームで担保されるはずのものなので恐らくここは起こりえない
                throw new RuntimeException(e);
            }
            s.put("src", encodedValue);
            json.put("s", s);

            JSONObject r = new JSONObject();
            r.put("src", originalAdResource.url);
            json.put("r", r);

            return json;
        }

        /**
         * Returns JSON with an ad request URL built from current device and session snapshots. It
         * also returns the media config's WebView media ids, or an empty array when there is no
         * config or no id list.
         */
        public final WebResourceResponse handleEnvRequest() {
            Map<String, Object> env = new HashMap<>();
            env.put("adRequest", this.urlBuilder.buildAdRequestUrl(
                    new AdRequestParams(this.contextProvider.deviceInfo.snapshot(), this.contextProvider.sessionInfo())));
            // State is read on every call, so a config loaded after start shows up in later ENV
            // requests.
            MediaConfig mediaConfig = this.cacheManager.currentState().mediaConfig;
            env.put("webViewMediaIds",
                    (mediaConfig != null && mediaConfig.webViewMediaIds != null) ? new JSONArray(mediaConfig.webViewMediaIds) : new JSONArray());
            JSONObject json = new JSONObject(env);
            byte[] data = json.toString().getBytes(Charsets.UTF_8);
            InputStream inputStream = new ByteArrayInputStream(data);
            return new WebResourceResponse("application/json", "UTF-8", inputStream);
        }

        /**
         * Dispatches on the sub-type in "__". Only the two cached types return file data; any
         * other known sub-type is acknowledged with an empty body, and unknown ones get the
         * invalid-request error.
         */
        public final WebResourceResponse handleSdkSpecified(JSONObject json) {
            int specifiedValue;
            try {
                specifiedValue = json.getInt("__");
            } catch (Throwable e) {
                ExceptionReporter.report(e);
                return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            SpecifiedMessageType messageType;
            try {
                messageType = null;
                // The sub-type is matched by its value.
                for (SpecifiedMessageType candidate : SpecifiedMessageType.values()) {
                    if (candidate.value == specifiedValue) {
                        messageType = candidate;
                        break;
                    }
                }
                if (messageType == null) {
                    // Thrown only so the catch below reports it and answers with the
                    // invalid-request body.
                    throw new AdException(ErrorCode.ENUM_UNKNOWN_WEB_VIEW_SDK_SPECIFIED_MESSAGE_TYPE, specifiedValue);
                }
            } catch (Throwable e) {
                ExceptionReporter.report(e);
                return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            if (messageType != SpecifiedMessageType.CACHED_RESOURCE && messageType != SpecifiedMessageType.CACHED_MOVIE) {
                return emptyResponse();
            }
            String iid;
            String localPath;
            try {
                iid = json.getString("iid");
                localPath = json.getString("lp");
            } catch (Throwable e) {
                ExceptionReporter.report(e);
                return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            AdInstance adInstance = adInstances.get(iid);
            if (adInstance == null) {
                return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            if (localPath == null) {
                return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_REQUEST));
            }
            // 広告のキャッシュ済みリソースに一致するパスのみを返す。
            for (AdResource adResource : adInstance.ad.resources) {
                CachedFile cachedFile = adInstance.cachedFiles.find(adResource);
                if (cachedFile == null) {
                    continue;
                }
                // Exact string match against a cached file of this instance's ad. A path from
                // another instance, or any other file, falls through to the error at the end.
                if (!localPath.equals(cachedFile.getLocalPath())) {
                    continue;
                }
                WebResourceResponse response;
                try {
                    // The MIME type comes from the path's extension. If the file cannot be opened,
                    // the result is a STORAGE_ERROR response rather than the invalid-request one.
                    response = new WebResourceResponse(
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(localPath)),
                            "binary", new FileInputStream(new File(localPath)));
                } catch (Throwable e) {
                    ExceptionReporter.report(e);
                    response = errorResponse(new AdError(ErrorCode.STORAGE_ERROR));
                }
                return response;
            }
            // No cached resource of the instance has the requested path.
            return errorResponse(new AdError(ErrorCode.WEBVIEW_INVALID_REQUEST));
        }

        /**
         * A zero-byte text/plain body, used as a plain acknowledgement.
         */
        public final WebResourceResponse emptyResponse() {
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }

        /**
         * The page receives a normal response rather than a load failure. It must read "errorCode"
         * from the JSON body to detect the error.
         */
        public final WebResourceResponse errorResponse(@NonNull AdError adError) {
            Map<String, Object> body = new HashMap<>();
            body.put("errorCode", adError.getCode().getValue());
            JSONObject json = new JSONObject(body);
            byte[] data = json.toString().getBytes(Charsets.UTF_8);
            InputStream inputStream = new ByteArrayInputStream(data);
            return new WebResourceResponse("application/json", "UTF-8", inputStream);
        }

        /**
         * pingに対して1x1のPNG画像を返す。
         */
        public final WebResourceResponse pixelResponse() {
            byte[] data = new byte[] {
                    (byte) 0x89, (byte) 0x50, (byte) 0x4e, (byte) 0x47, (byte) 0x0d,
                    (byte) 0x0a, (byte) 0x1a, (byte) 0x0a, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x0d, (byte) 0x49, (byte) 0x48, (byte) 0x44,
                    (byte) 0x52, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x08,
                    (byte) 0x04, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xb5,
                    (byte) 0x1c, (byte) 0x0c, (byte) 0x02, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x0b, (byte) 0x49, (byte) 0x44, (byte) 0x41,
                    (byte) 0x54, (byte) 0x78, (byte) 0x9c, (byte) 0x63, (byte) 0xfa,
                    (byte) 0xcf, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x07,
                    (byte) 0x01, (byte) 0x02, (byte) 0x9a, (byte) 0x1c, (byte) 0x31,
                    (byte) 0x71, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x49, (byte) 0x45, (byte) 0x4e, (byte) 0x44, (byte) 0xae,
                    (byte) 0x42, (byte) 0x60, (byte) 0x82
            };
            // A new stream is built on each call because a stream can be read only once.
            InputStream inputStream = new ByteArrayInputStream(data);
            return new WebResourceResponse("image/png", "binary", inputStream);
        }
    }
    /**
     * Set by the constructor to a RequestInterceptor. The WebViewClient from attach reads this
     * field on each request, so reassigning it affects WebViews that are already attached.
     */
    public WebViewRequestInterceptor interceptor = null;

    /**
     * SDKの部品をすべて作ってハンドラーを返す。serverUrlは広告サーバーを指す設定。広告とメディア設定の
     * 読み込みを一度、背景で始める。
     */
    public static WebViewAdHandler start(Context context, String serverUrl) {
        HttpClient httpClient = new HttpClient();
        UrlBuilder urlBuilder = new UrlBuilder(serverUrl);
        ContextProvider contextProvider = new ContextProvider(context);
        AssetCache cacheManager = new AssetCache(new File(context.getCacheDir(), "elvovia_ad"));
        TaskManager taskManager = new TaskManager(urlBuilder, httpClient);
        final AdRepository adRepository = new AdRepository(urlBuilder, httpClient, cacheManager, contextProvider);
        // 30 * 60 * 1000L is 1,800,000 ms, that is 30 minutes, passed to SelectionConfig.
        AdSelector adSelector = new AdSelector(adRepository, new SelectionConfig(30 * 60 * 1000L), new AdPicker());
        WebViewAdHandler handler = new WebViewAdHandler(context, contextProvider, cacheManager, adSelector,
                taskManager, new ImpressionTracker(), urlBuilder, httpClient, new Logger());
        // The load is only enqueued, and start returns without waiting for it.
        taskManager.taskQueue.enqueue(new Task() {
            @Override
            public void execute() {
                adRepository.load();
            }
        });
        return handler;
    }

    /** WebViewのリクエストをSDKに渡し、表示状態の確認を始める。 */
    public void attach(WebView webView) {
        // JavaScript must be enabled for the page to send its messages and for
        // ViewabilityChecker's javascript: URLs to run.
        webView.getSettings().setJavaScriptEnabled(true);
        // Replaces any WebViewClient already set on this WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The WebView calls this off the UI thread, so the interceptor's handlers run on
                // that thread.
                return interceptor.interceptRequest(view, url);
            }
        });
        ViewabilityChecker checker = new ViewabilityChecker();
        checker.webView = webView;
        checker.owner = this;
        // The checker's first run is on the main thread, and it keeps reposting itself through
        // mainHandler.
        mainHandler.post(checker);
    }

    public WebViewAdHandler(Context context,
                            ContextProvider contextProvider,
                            AssetCache cacheManager,
                            AdSelector adSelector,
                            TaskManager taskManager,
                            ImpressionTracker impressionTracker,
                            UrlBuilder urlBuilder,
                            HttpClient httpClient,
                            Logger logger) {
        this.context = context;
        this.contextProvider = contextProvider;
        this.cacheManager = cacheManager;
        this.adSelector = adSelector;
        this.taskManager = taskManager;
        this.impressionTracker = impressionTracker;
        this.urlBuilder = urlBuilder;
        this.httpClient = httpClient;
        this.logger = logger;
        // Bound to the main looper, so ViewabilityChecker's view queries and loadUrl calls run on
        // the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        RequestInterceptor requestInterceptor = new RequestInterceptor();
        // The field initializer for adInstances runs before this constructor body, so the
        // interceptor receives the live map, not null.
        requestInterceptor.adInstances = this.adInstances;
        requestInterceptor.context = context;
        requestInterceptor.contextProvider = contextProvider;
        requestInterceptor.adSelector = adSelector;
        requestInterceptor.taskManager = taskManager;
        requestInterceptor.impressionTracker = impressionTracker;
        requestInterceptor.urlBuilder = urlBuilder;
        requestInterceptor.httpClient = httpClient;
        requestInterceptor.cacheManager = cacheManager;
        requestInterceptor.logger = logger;
        this.interceptor = requestInterceptor;
    }

    /**
     * Keyed by the instance ids made in handleAdRequest. Ad requests and releases write it;
     * beacons and cached-resource requests read it.
     */
    public final Map<String, AdInstance> adInstances = new HashMap<>();
    public final AdSelector adSelector;
    public final TaskManager taskManager;
    public final ImpressionTracker impressionTracker;
    public final UrlBuilder urlBuilder;
    public final HttpClient httpClient;
    public final AssetCache cacheManager;
    public final Logger logger;
    public final Handler mainHandler;
}
