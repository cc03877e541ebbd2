/*
 * Checks, each time it runs, whether the WebView is shown and its visible part covers more than
 * half its parent's area, and updates a JavaScript flag on the page only when that state changes.
 * It then posts itself again on the owner's main handler, so once started it keeps running.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

/**
 * WebViewが表示され、親Viewの面積の半分を超えて見えている間、JS変数five__document_viewableをtrueにする。
 * 200ミリ秒ごとに再確認する。
 */
public class ViewabilityChecker extends Task {
    public boolean viewable;
    public WebView webView;
    public WebViewAdHandler owner;

    @Override
    public void execute() {
        Context context = webView.getContext();
        boolean isShown = context != null && ViewUtils.isShown(context, webView);
        ViewParent parent = webView.getParent();
        boolean majorOnScreen;
        if (parent != null && parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            // Integer area halved. For example, a 1080x1920 parent gives 1036800, so a WebView
            // showing exactly 1080x960 (also 1036800) does not count, because the test below is
            // strict.
            int halfParentArea = group.getWidth() * group.getHeight() / 2;
            Rect rect = new Rect();
            int visibleArea;
            if (webView.getGlobalVisibleRect(rect) && rect.left >= 0 && rect.right >= 0
                    && rect.top >= 0 && rect.bottom >= 0) {
                visibleArea = (rect.right - rect.left) * (rect.bottom - rect.top);
            } else {
                visibleArea = 0;
            }
            majorOnScreen = visibleArea > halfParentArea;
        } else {
            majorOnScreen = false;
        }
        boolean nextViewable = isShown && majorOnScreen;
        // Only transitions call loadUrl, so a steady state sends nothing to the page.
        if (nextViewable && !this.viewable) {
            webView.loadUrl("javascript:window.five__document_viewable = true;");
        } else if (!nextViewable && this.viewable) {
            webView.loadUrl("javascript:window.five__document_viewable = false;");
        }
        this.viewable = nextViewable;
        owner.mainHandler.postDelayed(this, 200L);
    }
}
