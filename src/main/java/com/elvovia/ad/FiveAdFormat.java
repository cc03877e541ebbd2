package com.elvovia.ad;

/** 広告フォーマット。値はWebViewとのメッセージ("af")で使う。 */
public enum FiveAdFormat {
    BANNER(1),
    INTERSTITIAL(2),
    VIDEO_REWARD(3),
    NATIVE(4);

    public final int value;

    FiveAdFormat(int value) {
        this.value = value;
    }

    /** Unknown values give null; the callers check for it. */
    public static FiveAdFormat fromValue(int value) {
        for (FiveAdFormat format : values()) {
            if (format.value == value) {
                return format;
            }
        }
        return null;
    }
}
