/*
 * Error codes with explicit values 1 to 8. The numbers themselves are sent out, so changing one
 * changes what the page and the error reports receive.
 */
package com.elvovia.ad.internal;

/** SDKのエラーコード。値はWebViewへの{"errorCode": n}とエラー報告で使う。 */
public enum ErrorCode {
    NETWORK_ERROR(1),
    NO_AD(2),
    STORAGE_ERROR(3),
    WEBVIEW_INVALID_REQUEST(4),
    WEBVIEW_INVALID_RESPONSE(5),
    ENUM_UNKNOWN_WEB_VIEW_SDK_MESSAGE_TYPE(6),
    ENUM_UNKNOWN_WEB_VIEW_SDK_SPECIFIED_MESSAGE_TYPE(7),
    ENUM_UNKNOWN_BEACON_KIND(8);

    public final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
