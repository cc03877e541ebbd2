/*
 * Beacon modes; buildBeaconUrl sends the name, so NORMAL goes out as m=NORMAL.
 */
package com.elvovia.ad.internal.beacon;

public enum BeaconMode {
    NORMAL
}
