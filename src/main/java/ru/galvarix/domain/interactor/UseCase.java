/*
 * Base for parameterless use cases: a subclass supplies the observable, and execute wires it to
 * two schedulers and subscribes the caller's subscriber. The observable is built on the calling
 * thread, and only its subscription work moves to the executor. The constructor is
 * package-private, so only classes in this package can extend it.
 */
package ru.galvarix.domain.interactor;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * use case without a parameter
 */

public abstract class UseCase<A> {
    private final ThreadExecutor threadExecutor;
    private final PostExecutionThread postExecutionThread;

    UseCase(ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        this.threadExecutor = threadExecutor;
        this.postExecutionThread = postExecutionThread;
    }

    /**
     * Work runs on the thread executor and results arrive on the post execution scheduler.
     */
    public void execute(final Subscriber<A> subscriber) {
        // Each call builds a fresh observable, so every execute runs the work again.
        getUseCaseObservable()
                .subscribeOn(Schedulers.from(threadExecutor))
                .observeOn(postExecutionThread.getScheduler())
                .subscribe(subscriber);
    }

    protected abstract Observable<A> getUseCaseObservable();
}
