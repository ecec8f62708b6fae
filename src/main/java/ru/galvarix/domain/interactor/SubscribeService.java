/*
 * Takes a service name and returns the Success stream from the repository's subscribeService call.
 * The name is the only input, and the injected executors are passed straight to the base
 * constructor.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class SubscribeService extends ZGUseCaseParametric<Success, String, RBTRepository> {

    @Inject
    public SubscribeService(RBTRepository RBTRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(RBTRepository, threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<Success> getUseCaseObservable(String serviceName) {
        // No check on the name happens here, so null or empty strings reach the repository as
        // given.
        return getRBTRepository().subscribeService(serviceName);
    }
}
