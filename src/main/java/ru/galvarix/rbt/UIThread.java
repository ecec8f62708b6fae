/*
 * Gives use cases an RxJava scheduler that runs their result delivery on the main thread, by
 * posting each task to a Handler bound to the main Looper.
 */
package ru.galvarix.rbt;

import android.os.Handler;
import android.os.Looper;

import ru.galvarix.domain.executor.PostExecutionThread;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * Delivers use case results on the main (UI) thread.
 */
public class UIThread implements PostExecutionThread {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created once per instance, so every caller of getScheduler shares one scheduler.
     */
    private final Scheduler scheduler = Schedulers.from(handler::post);

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }
}
