/*
 * One error report: buildErrorUrl sends the error code, the slot id and format, and the ad id when
 * an ad is set. The beacon and the timestamp are not part of that URL.
 */
package com.elvovia.ad.internal.beacon;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.context.AdSlotContext;

/** エラー報告一件分。adとbeaconはnullのことがある。 */
public class BeaconRecord {
    public final Ad ad;
    public final AdSlotContext slotContext;
    public final AdError error;
    public final Beacon beacon;
    public final long timestamp;

    public BeaconRecord(Ad ad, AdSlotContext slotContext, AdError error, Beacon beacon, long timestamp) {
        this.ad = ad;
        this.slotContext = slotContext;
        this.error = error;
        this.beacon = beacon;
        this.timestamp = timestamp;
    }
}
