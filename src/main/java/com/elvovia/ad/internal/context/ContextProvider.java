/*
 * Creates the device info, a random session id fixed for the life of this object, and slot
 * contexts; every ad request built from the same provider sends the same sid.
 */
package com.elvovia.ad.internal.context;

import android.content.Context;

import java.util.UUID;

import com.elvovia.ad.FiveAdFormat;

/** 端末とセッションの情報、広告枠の文脈を作る。 */
public class ContextProvider {
    public final DeviceInfo deviceInfo;
    /** One id per start of the SDK. */
    public final String sessionId = UUID.randomUUID().toString();

    public ContextProvider(Context context) {
        this.deviceInfo = new DeviceInfo(context);
    }

    public String sessionInfo() {
        return this.sessionId;
    }

    public AdSlotContext createSlotContext(String slotId, FiveAdFormat format, boolean testMode, boolean fromWebView) {
        return new AdSlotContext(slotId, format, testMode, fromWebView);
    }
}
