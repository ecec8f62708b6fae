package ru.galvarix.rbt;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.galvarix.domain.executor.ThreadExecutor;

/**
 * Background threads on which the use cases run.
 */
public class JobExecutor implements ThreadExecutor {
    private final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(3, 3, 10,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    @Override
    public void execute(Runnable runnable) {
        threadPoolExecutor.execute(runnable);
    }
}
