/*
 * Wraps an ErrorCode; describe() gives its name and number, for example "AdError NO_AD (2)".
 */
package com.elvovia.ad.internal;

public class AdError {
    public final ErrorCode code;

    public AdError(ErrorCode code) {
        this.code = code;
    }

    public ErrorCode getCode() {
        return this.code;
    }

    public String describe() {
        return "AdError " + this.code + " (" + this.code.getValue() + ")";
    }
}
