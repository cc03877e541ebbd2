/*
 * Runs tasks one at a time, in enqueue order, on one executor thread; enqueue returns without
 * waiting.
 */
package com.elvovia.ad.internal.bgtask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.elvovia.ad.Task;

/** タスクを一つの背景スレッドで順番に実行する。 */
public class TaskQueue {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void enqueue(Task task) {
        this.executor.execute(task);
    }
}
