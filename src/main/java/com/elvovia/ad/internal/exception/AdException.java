/*
 * Checked exception that carries an ErrorCode and the unrecognised number; its message reads like
 * "ENUM_UNKNOWN_BEACON_KIND: 9".
 */
package com.elvovia.ad.internal.exception;

import com.elvovia.ad.internal.ErrorCode;

/** 受け取った値がSDKの知らない値だったときなどに投げる。 */
public class AdException extends Exception {
    public final ErrorCode code;
    public final int value;

    public AdException(ErrorCode code, int value) {
        super(code + ": " + value);
        this.code = code;
        this.value = value;
    }
}
