/*
 * Describes one request for a slot: the slot id and format select candidate ads and go into beacon
 * and error URLs, and testMode and fromWebView are carried along with them.
 */
package com.elvovia.ad.internal.context;

import com.elvovia.ad.FiveAdFormat;

/** 広告枠(スロット)への一回のリクエストの文脈。 */
public class AdSlotContext {
    public final String slotId;
    public final FiveAdFormat format;
    public final boolean testMode;
    public final boolean fromWebView;

    public AdSlotContext(String slotId, FiveAdFormat format, boolean testMode, boolean fromWebView) {
        this.slotId = slotId;
        this.format = format;
        this.testMode = testMode;
        this.fromWebView = fromWebView;
    }
}
