/*
 * Submits a purchase: the caller's Purchaseable is passed unchanged to the repository's
 * makePurchase, whose Observable of Success becomes the use case's result, while the repository
 * and thread objects live in the ZGUseCaseParametric base.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.Purchaseable;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class MakePurchase extends ZGUseCaseParametric<Success, Purchaseable, RBTRepository> {

    @Inject
    public MakePurchase(
            RBTRepository RBTRepository,
            ThreadExecutor threadExecutor,
            PostExecutionThread postExecutionThread
    ) {
        super(RBTRepository, threadExecutor, postExecutionThread);
    }

    @Override
    Observable<Success> getUseCaseObservable(Purchaseable source) {
        return getRBTRepository().makePurchase(source);
    }
}
