/*
 * Logs the user out: a parameterless use case whose hook returns the repository's logout
 * Observable of Success, with the repository and both thread objects handed to the ZGUseCase base.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class Logout extends ZGUseCase<Success> {

    @Inject
    public Logout(
            RBTRepository rbtRepository,
            ThreadExecutor threadExecutor,
            PostExecutionThread postExecutionThread
    ) {
        super(rbtRepository, threadExecutor, postExecutionThread);
    }

    @Override
    public Observable<Success> getUseCaseObservable() {
        return getRBTRepository().logout();
    }
}
