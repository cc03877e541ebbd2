/*
 * Opens a redirect intent through the owner's context. Because it runs as a Task, any exception
 * other than a missing activity goes to ExceptionReporter.
 */
package com.elvovia.ad;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.beacon.Beacon;

/** リダイレクト先をブラウザなどで開く。メインスレッドで実行する。 */
public class RedirectTask extends Task {
    public final WebViewAdHandler.RequestInterceptor owner;
    public final Ad ad;
    public final Intent intent;
    public final Beacon beacon;

    public RedirectTask(WebViewAdHandler.RequestInterceptor owner, Ad ad, Intent intent, Beacon beacon) {
        this.owner = owner;
        this.ad = ad;
        this.intent = intent;
        this.beacon = beacon;
    }

    @Override
    public void execute() {
        try {
            this.owner.context.startActivity(this.intent);
        } catch (ActivityNotFoundException e) {
            this.owner.logger.w("no activity can open the redirect of ad " + this.ad.id + ": " + this.intent.getData());
        }
    }
}
