/*
 * Use case that forwards a Referencable and a Setup to the repository's editSetup and returns that
 * method's Observable of Setup. The constructor only passes its three dependencies up to
 * ZGUseCaseParametric2.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.Referencable;
import ru.galvarix.domain.data.Setup;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class EditSetup extends ZGUseCaseParametric2<Setup, Referencable, Setup> {

    @Inject
    public EditSetup(RBTRepository rbtRepository, ThreadExecutor threadExecutor,
                            PostExecutionThread postExecutionThread) {
        super(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * Unlike DeleteSetup, the result type here is Setup itself, as the first type argument of the
     * base class declares.
     */
    @Override
    public Observable<Setup> getUseCaseObservable(Referencable msisdn, Setup setup) {
        return getRBTRepository().editSetup(msisdn, setup);
    }
}
