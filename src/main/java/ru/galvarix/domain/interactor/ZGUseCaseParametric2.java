/*
 * Two-parameter use case base holding the RBT repository. Concrete classes such as the captcha
 * validator implement getUseCaseObservable with both arguments and read the repository through the
 * getter.
 */
package ru.galvarix.domain.interactor;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public abstract class ZGUseCaseParametric2<A, B, C> extends UseCaseParametric2<A, B, C> {

    private final RBTRepository rbtRepository;

    /**
     * Executors go to UseCaseParametric2, and the repository is kept here.
     */
    ZGUseCaseParametric2(RBTRepository rbtRepository, ThreadExecutor threadExecutor,
                         PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.rbtRepository = rbtRepository;
    }

    public RBTRepository getRBTRepository() {
        return rbtRepository;
    }
}
