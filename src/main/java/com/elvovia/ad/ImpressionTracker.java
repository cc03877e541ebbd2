/*
 * Counts impressions under the instance lock, so beacons arriving on several threads each add
 * exactly one.
 */
package com.elvovia.ad;

/** インプレッション数を数える。ビーコンはWebViewの複数スレッドから届く。 */
public class ImpressionTracker {
    public int impressions;

    public synchronized void onImpression() {
        this.impressions++;
    }
}
