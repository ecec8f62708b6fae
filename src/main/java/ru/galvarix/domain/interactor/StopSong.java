/*
 * Use case with no input that returns the Success stream from the repository's stopSong call. The
 * executors it receives are only handed on to the base class.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class StopSong extends ZGUseCase<Success> {

    @Inject
    public StopSong(RBTRepository RBTRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(RBTRepository, threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<Success> getUseCaseObservable() {
        // Nothing is cached here; each call asks the repository for a new Observable.
        return getRBTRepository().stopSong();
    }
}
