/*
 * Two-argument form of the same pattern: execute builds the observable from first and second on
 * the calling thread, moves subscription to the thread executor and delivers results on the
 * post-execution scheduler.
 */
package ru.galvarix.domain.interactor;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * use case with two parameters
 */

public abstract class UseCaseParametric2<A, B, C> {
    private final ThreadExecutor threadExecutor;
    private final PostExecutionThread postExecutionThread;

    /**
     * Package-private constructor, so only classes in this package can extend it.
     */
    UseCaseParametric2(ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        this.threadExecutor = threadExecutor;
        this.postExecutionThread = postExecutionThread;
    }

    /**
     * Work runs on the thread executor and results arrive on the post execution scheduler.
     */
    public void execute(final Subscriber<A> subscriber, B first, C second) {
        // Each call builds a new observable, so separate executes do not share work.
        getUseCaseObservable(first, second)
                .subscribeOn(Schedulers.from(threadExecutor))
                .observeOn(postExecutionThread.getScheduler())
                .subscribe(subscriber);
    }

    protected abstract Observable<A> getUseCaseObservable(B first, C second);
}
