/*
 * Fixed pool of three threads with an unbounded queue, so extra jobs wait instead of being
 * rejected; allowCoreThreadTimeOut lets even those three threads end when idle.
 */
package ru.galvarix.rbt;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.galvarix.domain.executor.ThreadExecutor;

/**
 * Background threads on which the use cases run; idle threads end after 10 seconds.
 */
public class JobExecutor extends ThreadPoolExecutor implements ThreadExecutor {

    public JobExecutor() {
        super(3, 3, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        allowCoreThreadTimeOut(true);
    }
}
