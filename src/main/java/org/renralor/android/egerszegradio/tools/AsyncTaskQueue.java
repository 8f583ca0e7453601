package org.renralor.android.egerszegradio.tools;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A fixed number of worker threads, at the given thread priority, that run the queued tasks one
 * after the other.
 */
public class AsyncTaskQueue {

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
    private final int workerCount;
    private final int priority;

    public AsyncTaskQueue(int workerCount, int priority) {
        this.workerCount = workerCount;
        this.priority = priority;
    }

    public void start() {
        for (int i = 0; i < workerCount; i++) {
            Thread worker = new Thread("AsyncTaskQueue-" + i) {
                public void run() {
                    try {
                        while (true)
                            tasks.take().run();
                    } catch (InterruptedException e) {
                    }
                }
            };
            worker.setDaemon(true);
            worker.setPriority(priority);
            worker.start();
        }
    }
}
