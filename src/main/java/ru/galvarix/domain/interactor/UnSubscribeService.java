/*
 * Takes a service name and returns the Success stream from the repository's unsubscribeService
 * call, forwarding the name unchanged. The injected executors go only to the base constructor.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class UnSubscribeService extends ZGUseCaseParametric<Success, String, RBTRepository> {

    @Inject
    public UnSubscribeService(RBTRepository RBTRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(RBTRepository, threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<Success> getUseCaseObservable(String serviceName) {
        // No check is made on the name here; null or empty values reach the repository as given.
        return getRBTRepository().unsubscribeService(serviceName);
    }
}
