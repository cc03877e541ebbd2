/*
 * Message types are numbered from 1 in declaration order, so ENV is 1 and RELEASE_AD is 8.
 */
package com.elvovia.ad;

/**
 * JSからのメッセージの種類("_")。値は順番から決まるので、順番を変えないこと。
 */
public enum MessageType {
    ENV,
    LOG,
    AD_REQUEST,
    BEACON,
    VERBOSE_LOG,
    PING,
    SDK_SPECIFIED,
    RELEASE_AD;

    public final int value = ordinal() + 1;
}
