/*
 * Base for single-type use cases that need the RBT repository. It passes the executors up to
 * UseCase, keeps the injected repository and hands it to subclasses through the getter.
 */
package ru.galvarix.domain.interactor;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public abstract class ZGUseCase<A> extends UseCase<A> {

    private final RBTRepository rbtRepository;

    /**
     * Package-private, so only use cases in this package can extend it.
     */
    ZGUseCase(RBTRepository rbtRepository, ThreadExecutor threadExecutor,
              PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.rbtRepository = rbtRepository;
    }

    public RBTRepository getRBTRepository() {
        return rbtRepository;
    }
}
