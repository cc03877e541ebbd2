package com.elvovia.ad.internal.ad;

import java.util.List;

import com.elvovia.ad.FiveAdFormat;

public class Ad {
    public final String id;
    public final String slotId;
    public final FiveAdFormat format;
    /** The ad's JSON text, handed to the page as it came from the ad server. */
    public final String json;
    public final List<AdResource> resources;

    public Ad(String id, String slotId, FiveAdFormat format, String json, List<AdResource> resources) {
        this.id = id;
        this.slotId = slotId;
        this.format = format;
        this.json = json;
        this.resources = resources;
    }
}
