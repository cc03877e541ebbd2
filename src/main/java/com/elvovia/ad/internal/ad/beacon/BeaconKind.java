/*
 * Beacon kinds with wire values 1 to 5. fromValue throws AdException with ENUM_UNKNOWN_BEACON_KIND
 * and the value for any other number, such as 9.
 */
package com.elvovia.ad.internal.ad.beacon;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

/** ビーコンの種類("t")。 */
public enum BeaconKind {
    IMPRESSION(1),
    VIMP(2),
    VIEW_THROUGH(3),
    REDIRECT(4),
    CLOSE(5);

    public final int value;

    BeaconKind(int value) {
        this.value = value;
    }

    public static BeaconKind fromValue(int value) throws AdException {
        for (BeaconKind kind : values()) {
            if (kind.value == value) {
                return kind;
            }
        }
        throw new AdException(ErrorCode.ENUM_UNKNOWN_BEACON_KIND, value);
    }
}
