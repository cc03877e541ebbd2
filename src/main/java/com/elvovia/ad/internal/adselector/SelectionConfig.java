package com.elvovia.ad.internal.adselector;

public class SelectionConfig {
    /** Ads loaded longer ago than this are loaded again before one is selected. */
    public final long maxAdAgeMillis;

    public SelectionConfig(long maxAdAgeMillis) {
        this.maxAdAgeMillis = maxAdAgeMillis;
    }
}
