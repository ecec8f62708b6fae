/*
 * Use case that passes a Referencable and a Setup straight to the repository's deleteSetup and
 * hands back its Observable of Success. The repository and the two execution threads go to
 * ZGUseCaseParametric2 unchanged.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.Referencable;
import ru.galvarix.domain.data.Setup;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class DeleteSetup extends ZGUseCaseParametric2<Success, Referencable, Setup> {

    @Inject
    public DeleteSetup(RBTRepository rbtRepository, ThreadExecutor threadExecutor,
                            PostExecutionThread postExecutionThread) {
        super(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * The base class's type arguments fix this signature: Success is the emitted type, and
     * Referencable and Setup are the two inputs, in that order.
     */
    @Override
    public Observable<Success> getUseCaseObservable(Referencable msisdn, Setup setup) {
        return getRBTRepository().deleteSetup(msisdn, setup);
    }
}
