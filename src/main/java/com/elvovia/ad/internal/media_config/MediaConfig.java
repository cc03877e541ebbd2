/*
 * Holds the WebView media ids from the ad server's media settings, kept as passed.
 */
package com.elvovia.ad.internal.media_config;

import java.util.List;

/** 広告サーバーから届くメディアの設定。 */
public class MediaConfig {
    public final List<String> webViewMediaIds;

    public MediaConfig(List<String> webViewMediaIds) {
        this.webViewMediaIds = webViewMediaIds;
    }
}
