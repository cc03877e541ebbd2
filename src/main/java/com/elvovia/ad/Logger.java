/*
 * Writes warnings to the Android log under the shared ElvoviaAd tag.
 */
package com.elvovia.ad;

import android.util.Log;

public class Logger {
    public static final String TAG = "ElvoviaAd";

    public void w(String message) {
        Log.w(TAG, message);
    }
}
