/*
 * Base for queued or posted work: run() calls execute() and hands any Throwable to
 * ExceptionReporter instead of letting it reach the thread.
 */
package com.elvovia.ad;

/** 背景スレッドやHandlerで実行する処理。例外はExceptionReporterに渡す。 */
public abstract class Task implements Runnable {
    public abstract void execute();

    @Override
    public void run() {
        try {
            execute();
        } catch (Throwable e) {
            ExceptionReporter.report(e);
        }
    }
}
