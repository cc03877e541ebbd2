/*
 * Subtypes of SDK_SPECIFIED messages, with explicit values 1 to 3 rather than ordinals.
 */
package com.elvovia.ad;

/** SDK_SPECIFIEDメッセージの種類("__")。最初の二つはキャッシュ済みファイルを返す。 */
public enum SpecifiedMessageType {
    CACHED_RESOURCE(1),
    CACHED_MOVIE(2),
    NOTIFY_LOADED(3);

    public final int value;

    SpecifiedMessageType(int value) {
        this.value = value;
    }
}
