/*
 * Runs create, read, update and delete operations for one data type. Each public operation asks a
 * subclass for an Observable, buffers up to 10000 items against backpressure, and subscribes on a
 * scheduler built from the thread executor. Results are delivered on the post-execution thread's
 * scheduler, and the resulting Subscription is stored. Each operation has its own stored
 * subscription and a matching unsubscribe method that cancels it.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * use case for CRUD operations
 */

public abstract class UseCaseCRUD<A> {
    private final ThreadExecutor threadExecutor;
    private final PostExecutionThread postExecutionThread;
    /**
     * Each field holds only the latest subscription for its operation. A second call overwrites
     * it, so the earlier stream can no longer be cancelled through this class.
     */
    private Subscription createSubscription;
    private Subscription readSubscription;
    private Subscription updateSubscription;
    private Subscription deleteSubscription;

    UseCaseCRUD(ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        this.threadExecutor = threadExecutor;
        this.postExecutionThread = postExecutionThread;
    }

    public void create(final Subscriber<A> subscriber, A data) {
        // If more than 10000 items pile up before the subscriber requests them, RxJava ends the
        // stream with a buffer overflow error rather than dropping items.
        createSubscription = getCreateUseCaseObservable(data)
                .onBackpressureBuffer(10000)
                .subscribeOn(Schedulers.from(threadExecutor))
                .observeOn(postExecutionThread.getScheduler())
                .subscribe(subscriber);
    }

    public void read(final Subscriber<List<A>> subscriber) {
        // Here the buffer sits after subscribeOn rather than before it, unlike the other three
        // operations; either way it caps pending items at 10000.
        readSubscription = getReadUseCaseObservable()
                .subscribeOn(Schedulers.from(threadExecutor))
                .onBackpressureBuffer(10000)
                .observeOn(postExecutionThread.getScheduler())
                .subscribe(subscriber);
    }

    public void update(final Subscriber<A> subscriber, A data) {
        updateSubscription = getUpdateUseCaseObservable(data)
                .onBackpressureBuffer(10000)
                .subscribeOn(Schedulers.from(threadExecutor))
                .observeOn(postExecutionThread.getScheduler())
                .subscribe(subscriber);
    }

    public void delete(final Subscriber<A> subscriber, A data) {
        deleteSubscription = getDeleteUseCaseObservable(data)
                .onBackpressureBuffer(10000)
                .subscribeOn(Schedulers.from(threadExecutor))
                .observeOn(postExecutionThread.getScheduler())
                .subscribe(subscriber);
    }

    protected abstract Observable<A> getCreateUseCaseObservable(A data);

    protected abstract Observable<List<A>> getReadUseCaseObservable();

    protected abstract Observable<A> getUpdateUseCaseObservable(A data);

    protected abstract Observable<A> getDeleteUseCaseObservable(A data);

    /**
     * Requires create to have been called first, since the field stays null until then. The
     * isUnsubscribed check makes repeated calls harmless.
     */
    public void unsubscribeCreate() {
        if (!createSubscription.isUnsubscribed()) {
            createSubscription.unsubscribe();
        }
    }

    /**
     * Same rule as unsubscribeCreate, applied to the subscription stored by read.
     */
    public void unsubscribeRead() {
        if (!readSubscription.isUnsubscribed()) {
            readSubscription.unsubscribe();
        }
    }

    public void unsubscribeUpdate() {
        if (!updateSubscription.isUnsubscribed()) {
            updateSubscription.unsubscribe();
        }
    }

    public void unsubscribeDelete() {
        if (!deleteSubscription.isUnsubscribed()) {
            deleteSubscription.unsubscribe();
        }
    }
}
