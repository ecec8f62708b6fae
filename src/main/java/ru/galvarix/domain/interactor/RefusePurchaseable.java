/*
 * Refuses a purchasable item: unlike MakePurchase it emits a Purchaseable rather than Success,
 * taking a Purchaseable and returning the repository's refusePurchaseable Observable for it, while
 * the ZGUseCaseParametric base holds the repository and thread objects.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.Purchaseable;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class RefusePurchaseable extends ZGUseCaseParametric<Purchaseable,  Purchaseable , RBTRepository> {

    @Inject
    public RefusePurchaseable(
            RBTRepository RBTRepository,
            ThreadExecutor threadExecutor,
            PostExecutionThread postExecutionThread
    ) {
        super(RBTRepository, threadExecutor, postExecutionThread);
    }

    @Override
    Observable<Purchaseable> getUseCaseObservable(Purchaseable data) {
        return getRBTRepository().refusePurchaseable(data);
    }
}
