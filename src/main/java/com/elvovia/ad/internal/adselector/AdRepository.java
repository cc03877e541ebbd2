/*
 * Loads ads and the media config from the ad server, caches each ad's resources as files, and
 * serves the ads for a slot. findCandidates reloads through load() when the cache has no ads yet
 * or they are older than maxAdAgeMillis, then filters them by slot id and format. createInstance
 * then maps the picked ad's resource URLs to their cached files. load and findCandidates
 * synchronize on the repository, so a second caller waits and then sees the state the first one
 * stored.
 */
package com.elvovia.ad.internal.adselector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elvovia.ad.ExceptionReporter;
import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.UrlBuilder;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.cache.AssetCache;
import com.elvovia.ad.internal.cache.CachedFile;
import com.elvovia.ad.internal.cache.CachedFiles;
import com.elvovia.ad.internal.context.AdCandidates;
import com.elvovia.ad.internal.context.AdInstance;
import com.elvovia.ad.internal.context.AdRequestParams;
import com.elvovia.ad.internal.context.AdSlotContext;
import com.elvovia.ad.internal.context.ContextProvider;
import com.elvovia.ad.internal.context.PickedAd;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.util.Result;

/** 広告サーバーから広告とメディア設定を読み込み、リソースをキャッシュに落とす。 */
public class AdRepository {
    public final UrlBuilder urlBuilder;
    public final HttpClient httpClient;
    public final AssetCache cache;
    public final ContextProvider contextProvider;

    public AdRepository(UrlBuilder urlBuilder, HttpClient httpClient, AssetCache cache, ContextProvider contextProvider) {
        this.urlBuilder = urlBuilder;
        this.httpClient = httpClient;
        this.cache = cache;
        this.contextProvider = contextProvider;
    }

    /** GETs {"mediaConfig":{…},"ads":[…]} from the ad request URL and downloads each ad's resources. */
    public synchronized Result<List<Ad>> load() {
        // The request carries the current device snapshot and the session id of this
        // ContextProvider.
        String url = this.urlBuilder.buildAdRequestUrl(
                new AdRequestParams(this.contextProvider.deviceInfo.snapshot(), this.contextProvider.sessionInfo()));
        Result<HttpResponse> response = this.httpClient.request(url, "GET", null);
        // A failed request passes its error on and leaves the cached state unchanged.
        if (!response.success) {
            return Result.failure(response.error);
        }
        MediaConfig mediaConfig = null;
        List<Ad> ads = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(response.value.text);
            // mediaConfig may be absent, and then a null config is stored; when it is present,
            // webViewMediaIds must be there too, or the whole load fails.
            JSONObject mediaConfigJson = root.optJSONObject("mediaConfig");
            if (mediaConfigJson != null) {
                List<String> ids = new ArrayList<>();
                JSONArray idsJson = mediaConfigJson.getJSONArray("webViewMediaIds");
                for (int i = 0; i < idsJson.length(); i++) {
                    ids.add(idsJson.getString(i));
                }
                mediaConfig = new MediaConfig(ids);
            }
            // ads is required; an ad missing id, slotId, resources or format throws JSONException,
            // which fails the whole load.
            JSONArray adsJson = root.getJSONArray("ads");
            for (int i = 0; i < adsJson.length(); i++) {
                JSONObject adJson = adsJson.getJSONObject(i);
                List<AdResource> resources = new ArrayList<>();
                JSONArray resourcesJson = adJson.getJSONArray("resources");
                for (int j = 0; j < resourcesJson.length(); j++) {
                    String resourceUrl = resourcesJson.getString(j);
                    resources.add(new AdResource(resourceUrl));
                    // Resources are downloaded while the reply is parsed, so load() does one
                    // request per uncached resource before it returns.
                    download(resourceUrl);
                }
                // An unknown format number gives a null format, and such an ad matches only a slot
                // context whose format is also null.
                ads.add(new Ad(adJson.getString("id"), adJson.getString("slotId"),
                        FiveAdFormat.fromValue(adJson.getInt("format")), adJson.toString(), resources));
            }
        } catch (JSONException e) {
            // 広告サーバーの応答が読めない場合は、届かなかったものとして扱う。
            ExceptionReporter.report(e);
            // Nothing is stored in the cache in this case, but resources downloaded before the bad
            // entry stay on disk.
            return Result.failure(new AdError(ErrorCode.NETWORK_ERROR));
        }
        // The new state replaces the old one in a single write, and the time of this load becomes
        // loadedAt for the age check.
        this.cache.update(mediaConfig, ads, System.currentTimeMillis());
        return Result.success(ads);
    }

    /** A resource that fails to download stays uncached, and the page gets no entry for it. */
    public void download(String url) {
        // A file already present for the URL counts as cached, so the URL is not fetched again.
        if (this.cache.find(url) != null) {
            return;
        }
        Result<HttpResponse> response = this.httpClient.request(url, "GET", null);
        if (!response.success) {
            return;
        }
        try {
            // Write failures are reported rather than thrown, so one bad resource does not fail
            // load().
            this.cache.store(url, response.value.body);
        } catch (Exception e) {
            ExceptionReporter.report(e);
        }
    }

    /** Loads again when the ads are older than the config allows, then keeps those for the slot. */
    public synchronized Result<AdCandidates> findCandidates(AdSlotContext slotContext, SelectionConfig config) {
        AssetCache.State state = this.cache.currentState();
        // state.ads is null before the first load. With maxAdAgeMillis 60000, ads loaded 100 s ago
        // are reloaded, while ads loaded 30 s ago are reused.
        if (state.ads == null || System.currentTimeMillis() - state.loadedAt > config.maxAdAgeMillis) {
            Result<List<Ad>> loaded = load();
            if (!loaded.success) {
                return Result.failure(loaded.error);
            }
            // Read again, because load() replaced the cache's state.
            state = this.cache.currentState();
        }
        List<Ad> ads = new ArrayList<>();
        for (Ad ad : state.ads) {
            // Both the slot id and the format must match: an ad for slot-banner as BANNER is no
            // candidate for the same slot as NATIVE.
            if (ad.slotId.equals(slotContext.slotId) && ad.format == slotContext.format) {
                ads.add(ad);
            }
        }
        // No match gives NO_AD without trying another load.
        if (ads.isEmpty()) {
            return Result.failure(new AdError(ErrorCode.NO_AD));
        }
        return Result.success(new AdCandidates(slotContext, ads));
    }

    /**
     * The result is always a success; resources without a file on disk are simply absent from the
     * map.
     */
    public Result<AdInstance> createInstance(PickedAd picked, AdCandidates candidates, boolean forPreview) {
        CachedFiles cachedFiles = new CachedFiles();
        for (AdResource resource : picked.ad.resources) {
            CachedFile cachedFile = this.cache.find(resource.url);
            if (cachedFile != null) {
                cachedFiles.files.put(resource.url, cachedFile);
            }
        }
        return Result.success(new AdInstance(picked.ad, cachedFiles));
    }
}
