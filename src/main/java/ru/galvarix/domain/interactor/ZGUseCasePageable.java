/*
 * Two-parameter use case whose second parameter is fixed to Paging, so subclasses get a query
 * value plus a page description. The repository is stored by the parent.
 */
package ru.galvarix.domain.interactor;

import ru.galvarix.domain.data.Paging;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public abstract class ZGUseCasePageable<A, B> extends ZGUseCaseParametric2<A, B, Paging> {

    /**
     * Only forwards to the two-parameter base.
     */
    ZGUseCasePageable(RBTRepository rbtRepository, ThreadExecutor threadExecutor,
                      PostExecutionThread postExecutionThread) {
        super(rbtRepository, threadExecutor, postExecutionThread);
    }
}
