/*
 * Forwards a SubscribeData request to the repository's subscribe call and returns its Success
 * stream. The class adds no logic beyond choosing that call, and the three injected collaborators
 * go straight to the base constructor.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.SubscribeData;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

/**
 * use case for subscribe to RBT service
 */

public class Subscribe extends ZGUseCaseParametric<Success, SubscribeData, RBTRepository> {

    @Inject
    public Subscribe(RBTRepository RBTRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(RBTRepository, threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<Success> getUseCaseObservable(SubscribeData data) {
        // The data object reaches the repository as given, without validation here.
        return getRBTRepository().subscribe(data);
    }
}
