/*
 * Sends error reports to the ad server from the single background thread of its TaskQueue.
 */
package com.elvovia.ad.internal;

import com.elvovia.ad.Task;
import com.elvovia.ad.internal.beacon.BeaconRecord;
import com.elvovia.ad.internal.bgtask.TaskQueue;
import com.elvovia.ad.internal.http.HttpClient;

/** ビーコンやエラー報告を背景スレッドで広告サーバーに送る。 */
public class TaskManager {
    public final TaskQueue taskQueue = new TaskQueue();
    public final UrlBuilder urlBuilder;
    public final HttpClient httpClient;

    public TaskManager(UrlBuilder urlBuilder, HttpClient httpClient) {
        this.urlBuilder = urlBuilder;
        this.httpClient = httpClient;
    }

    /**
     * Returns at once. The error URL is built only when the task runs on the background thread,
     * and the request's result is dropped, so a failed report is not retried.
     */
    public void reportError(final BeaconRecord record) {
        this.taskQueue.enqueue(new Task() {
            @Override
            public void execute() {
                httpClient.request(urlBuilder.buildErrorUrl(record), "GET", null);
            }
        });
    }
}
