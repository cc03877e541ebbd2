/*
 * Sends one beacon as a GET to the URL buildBeaconUrl makes when the task runs. The response and
 * any failure result are dropped, and because it is a Task, exceptions are reported rather than
 * thrown.
 */
package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.Task;
import com.elvovia.ad.internal.UrlBuilder;
import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.http.HttpClient;

/** ビーコンのURLを広告サーバーに送る。 */
public class BgTask extends Task {
    public final Beacon beacon;
    public final UrlBuilder urlBuilder;
    public final HttpClient httpClient;

    public BgTask(Beacon beacon, UrlBuilder urlBuilder, HttpClient httpClient) {
        this.beacon = beacon;
        this.urlBuilder = urlBuilder;
        this.httpClient = httpClient;
    }

    @Override
    public void execute() {
        this.httpClient.request(this.urlBuilder.buildBeaconUrl(this.beacon), "GET", null);
    }
}
