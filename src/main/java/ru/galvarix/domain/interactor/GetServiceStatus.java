/*
 * Use case that emits a status String for a service name string, taken from the single-argument
 * RBTRepository.getServiceStatus.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

/**
 * UseCase для получения статуса сервиса
 */
public class GetServiceStatus extends ZGUseCaseParametric<String, String, RBTRepository> {

    @Inject
    public GetServiceStatus(RBTRepository RBTRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(RBTRepository, threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<String> getUseCaseObservable(String service) {
        return getRBTRepository().getServiceStatus(service);
    }
}
