/*
 * Use case taking two strings, a service status value and a phone, that emits the String returned
 * by the two-argument RBTRepository.getServiceStatus. It extends ZGUseCaseParametric2, which
 * receives the repository and both threads.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

/**
 * Получение статуса услуги для MSISDN
 */
public class GetServiceStatusByPhone extends ZGUseCaseParametric2<String, String, String> {

    @Inject
    public GetServiceStatusByPhone(RBTRepository rbtRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(rbtRepository, threadExecutor, postExecutionThread);
    }

    @Override
    public Observable<String> getUseCaseObservable(String serviceStatus, String phone) {
        return getRBTRepository().getServiceStatus(serviceStatus, phone);
    }
}
