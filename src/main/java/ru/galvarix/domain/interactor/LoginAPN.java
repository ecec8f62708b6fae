/*
 * Runs the APN login through the repository; it takes no input, so it extends the parameterless
 * ZGUseCase, and its hook simply returns the repository's loginAPN Observable of Success.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class LoginAPN extends ZGUseCase<Success> {

    @Inject
    public LoginAPN(
            RBTRepository rbtRepository,
            ThreadExecutor threadExecutor,
            PostExecutionThread postExecutionThread
    ) {
        super(rbtRepository, threadExecutor, postExecutionThread);
    }

    @Override
    public Observable<Success> getUseCaseObservable() {
        return getRBTRepository().loginAPN();
    }
}
