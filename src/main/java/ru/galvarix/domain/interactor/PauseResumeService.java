/*
 * Pauses or resumes a service: the use case takes two inputs, a ServiceType and an action string,
 * and forwards both unchanged to the repository's pauseResumeService, returning its Observable of
 * Success; the repository and thread objects are held by the ZGUseCaseParametric2 base.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class PauseResumeService extends ZGUseCaseParametric2<Success, ServiceType, String> {

    @Inject
    public PauseResumeService(
            RBTRepository RBTRepository,
            ThreadExecutor threadExecutor,
            PostExecutionThread postExecutionThread
    ) {
        super(RBTRepository, threadExecutor, postExecutionThread);
    }

    @Override
    public Observable<Success> getUseCaseObservable(ServiceType service, String action) {
        return getRBTRepository().pauseResumeService(service, action);
    }
}
