/*
 * Holds the URL of one resource an ad uses; AssetCache also names the resource's cached file from
 * this URL.
 */
package com.elvovia.ad.internal.ad;

/** 広告が使うリソース。SDKがキャッシュに落としてからWebViewに渡す。 */
public class AdResource {
    public final String url;

    public AdResource(String url) {
        this.url = url;
    }
}
