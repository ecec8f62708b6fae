/*
 * Turns an Account into a login request: the use case keeps the repository and the two thread
 * objects in its ZGUseCaseParametric base, and its single hook forwards the account unchanged to
 * the repository's login call, whose Observable emits Success.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.Account;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class Login extends ZGUseCaseParametric<Success, Account, RBTRepository> {

    @Inject
    public Login(
            RBTRepository rbtRepository,
            ThreadExecutor threadExecutor,
            PostExecutionThread postExecutionThread
    ) {
        super(rbtRepository, threadExecutor, postExecutionThread);
    }

    @Override
    Observable<Success> getUseCaseObservable(Account account) {
        return getRBTRepository().login(account);
    }
}
