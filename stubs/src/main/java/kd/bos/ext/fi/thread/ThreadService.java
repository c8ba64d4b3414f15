/*
 * Stand-in for the finance extension's thread service (kd.bos.ext.fi.thread): the platform runs
 * report tasks on pooled worker threads; the stand-in runs each task at once on the calling thread
 * and hands back its outcome, which keeps the reports' results the same and their runs repeatable.
 */
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadService {

    private ThreadService() {
    }

    public static void execute(Runnable task, TaskType type) {
        task.run();
    }

    /** The task's result, or the exception it threw, as a completed future. */
    public static <T> Future<T> submit(Callable<T> task, TaskType type, RequestContext context) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            future.complete(task.call());
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return future;
    }
}
