/*
 * The device snapshot and session id, which buildAdRequestUrl sends as os, model, app and sid.
 */
package com.elvovia.ad.internal.context;

public class AdRequestParams {
    public final DeviceInfo.Snapshot device;
    public final String sessionId;

    public AdRequestParams(DeviceInfo.Snapshot device, String sessionId) {
        this.device = device;
        this.sessionId = sessionId;
    }
}
