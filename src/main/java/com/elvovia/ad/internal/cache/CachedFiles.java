/*
 * Maps resource URLs to cached files; find returns null for a resource that had no file when the
 * map was filled.
 */
package com.elvovia.ad.internal.cache;

import java.util.HashMap;
import java.util.Map;

import com.elvovia.ad.internal.ad.AdResource;

/** 広告のリソースURLごとのキャッシュ済みファイル。 */
public class CachedFiles {
    public final Map<String, CachedFile> files = new HashMap<>();

    public CachedFile find(AdResource resource) {
        return this.files.get(resource.url);
    }
}
