/*
 * Reads the OS release, the device model and the app package name each time snapshot() is called,
 * so each ad request carries the values of that moment.
 */
package com.elvovia.ad.internal.context;

import android.content.Context;
import android.os.Build;

/** 広告リクエストに載せる端末の情報。 */
public class DeviceInfo {
    public final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /** The values as they are now. */
    public Snapshot snapshot() {
        return new Snapshot(Build.VERSION.RELEASE, Build.MODEL, this.context.getPackageName());
    }

    /**
     * An unchangeable copy of those three strings, passed to the URL builder inside
     * AdRequestParams.
     */
    public static class Snapshot {
        public final String osVersion;
        public final String model;
        public final String appPackage;

        public Snapshot(String osVersion, String model, String appPackage) {
            this.osVersion = osVersion;
            this.model = model;
            this.appPackage = appPackage;
        }
    }
}
