/*
 * Requests password recovery: the RecoverPasswordData passed to the use case goes straight to the
 * repository's restorePassword, and the returned Observable of Success is the result; as a
 * ZGUseCaseParametric, it receives the repository and both thread objects at construction.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.RecoverPasswordData;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class RecoverPassword extends ZGUseCaseParametric<Success, RecoverPasswordData , RBTRepository> {

    @Inject
    public RecoverPassword(
            RBTRepository mRBTRepository,
            ThreadExecutor threadExecutor,
            PostExecutionThread postExecutionThread
    ) {
        super(mRBTRepository, threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<Success> getUseCaseObservable(RecoverPasswordData recoverPasswordData) {
        return getRBTRepository().restorePassword(recoverPasswordData);
    }
}
