/*
 * The ads that matched a slot's id and format, together with that slot context; findCandidates
 * returns it only when the list is not empty.
 */
package com.elvovia.ad.internal.context;

import java.util.List;

import com.elvovia.ad.internal.ad.Ad;

/** 広告枠に出せる広告の候補。 */
public class AdCandidates {
    public final AdSlotContext slotContext;
    public final List<Ad> ads;

    public AdCandidates(AdSlotContext slotContext, List<Ad> ads) {
        this.slotContext = slotContext;
        this.ads = ads;
    }
}
