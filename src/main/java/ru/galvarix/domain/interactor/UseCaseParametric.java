/*
 * Base for use cases that take one argument. execute passes data to getUseCaseObservable,
 * subscribes on the thread executor and observes on the post-execution scheduler. The argument is
 * captured when the observable is built on the calling thread, before any background work starts.
 */
package ru.galvarix.domain.interactor;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * use case with one parameter
 */

public abstract class UseCaseParametric<A, B> {
    private final ThreadExecutor threadExecutor;
    private final PostExecutionThread postExecutionThread;

    UseCaseParametric(ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        this.threadExecutor = threadExecutor;
        this.postExecutionThread = postExecutionThread;
    }

    /**
     * Work runs on the thread executor and results arrive on the post execution scheduler.
     */
    public void execute(final Subscriber<A> subscriber, B data) {
        // A new observable per call means each execute gets its own argument and runs its work
        // again.
        getUseCaseObservable(data)
                .subscribeOn(Schedulers.from(threadExecutor))
                .observeOn(postExecutionThread.getScheduler())
                .subscribe(subscriber);
    }

    /**
     * Package-private: several use cases override it without a modifier.
     */
    abstract Observable<A> getUseCaseObservable(B data);
}
