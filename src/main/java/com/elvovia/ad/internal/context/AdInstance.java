/*
 * Pairs a picked ad with the cached files of its resources, as AdRepository.createInstance builds
 * them.
 */
package com.elvovia.ad.internal.context;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.cache.CachedFiles;

/** WebViewに渡した広告一件。iidで登録される。 */
public class AdInstance {
    public final Ad ad;
    public final CachedFiles cachedFiles;

    public AdInstance(Ad ad, CachedFiles cachedFiles) {
        this.ad = ad;
        this.cachedFiles = cachedFiles;
    }
}
