/*
 * One-parameter use case base that stores a dependency of generic type C. Despite the field name,
 * any repository type can be supplied, and the getter returns it typed as C.
 */
package ru.galvarix.domain.interactor;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;

public abstract class ZGUseCaseParametric<A, B, C> extends UseCaseParametric<A, B> {

    private final C rbtRepository;

    ZGUseCaseParametric(C rbtRepository, ThreadExecutor threadExecutor,
                        PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.rbtRepository = rbtRepository;
    }

    public C getRBTRepository() {
        return rbtRepository;
    }
}
