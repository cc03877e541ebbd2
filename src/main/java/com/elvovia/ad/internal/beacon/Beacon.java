/*
 * Holds the values of one beacon; UrlBuilder.buildBeaconUrl turns its fields into query pairs, and
 * BgTask sends that URL.
 */
package com.elvovia.ad.internal.beacon;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.beacon.BeaconKind;
import com.elvovia.ad.internal.context.AdSlotContext;

/** 広告サーバーに送るビーコン一件分の値。 */
public class Beacon {
    public final Ad ad;
    public final AdSlotContext slotContext;
    public final BeaconKind kind;
    public final BeaconMode mode;
    public final boolean viewable;
    public final boolean retry;
    public final int pixelType;
    public final long impressionTimestamp;
    /** Playback position in seconds; -1 when there is none. */
    public final double playTime;
    /** While true, the beacon URL carries a click id and the entry point. */
    public boolean sendClickId = true;
    /**
     * Mutable like sendClickId and read only when buildBeaconUrl runs, so a change made before a
     * queued BgTask runs still takes effect.
     */
    public boolean sendEntryPoint = true;

    public Beacon(Ad ad, AdSlotContext slotContext, BeaconKind kind, BeaconMode mode, boolean viewable,
                  boolean retry, int pixelType, long impressionTimestamp, double playTime) {
        this.ad = ad;
        this.slotContext = slotContext;
        this.kind = kind;
        this.mode = mode;
        this.viewable = viewable;
        this.retry = retry;
        this.pixelType = pixelType;
        this.impressionTimestamp = impressionTimestamp;
        this.playTime = playTime;
    }
}
