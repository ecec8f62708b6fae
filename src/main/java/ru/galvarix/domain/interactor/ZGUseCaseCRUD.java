/*
 * Same repository-holding pattern, but over UseCaseCRUD. It keeps the RBT repository given at
 * construction and hands the thread executor and post-execution thread to the CRUD base.
 */
package ru.galvarix.domain.interactor;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public abstract class ZGUseCaseCRUD<A> extends UseCaseCRUD<A> {

    private final RBTRepository rbtRepository;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    ZGUseCaseCRUD(RBTRepository rbtRepository, ThreadExecutor threadExecutor,
                  PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.rbtRepository = rbtRepository;
    }

    public RBTRepository getRBTRepository() {
        return rbtRepository;
    }
}
