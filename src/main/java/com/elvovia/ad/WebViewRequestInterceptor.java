/*
 * Contract for answering a WebView URL load from the SDK; a null answer lets the WebView fetch the
 * URL itself.
 */
package com.elvovia.ad;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/** WebViewのリクエストをSDKが横取りして応答する。nullはWebView自身に読み込ませる。 */
public interface WebViewRequestInterceptor {
    WebResourceResponse interceptRequest(WebView view, String url);
}
