/*
 * Use case without input that returns the repository's getAccountCatalogueDatas Observable of a
 * CatalogueData list. The injected repository and both threads go to ZGUseCase, and this class
 * only picks the repository call.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class GetAccountCatalogueDatas extends ZGUseCase<List<CatalogueData>> {

    @Inject
    public GetAccountCatalogueDatas(RBTRepository rbtRepository, ThreadExecutor threadExecutor,
                                    PostExecutionThread postExecutionThread) {
        super(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * Protected, so it is reachable only from the base class, subclasses and this package rather
     * than from arbitrary callers.
     */
    @Override
    protected Observable<List<CatalogueData>> getUseCaseObservable() {
        return getRBTRepository().getAccountCatalogueDatas();
    }
}
