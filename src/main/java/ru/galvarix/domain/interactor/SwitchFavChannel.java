/*
 * Passes a CatalogueData to the repository's switchFavChannel call and returns the resulting
 * Boolean stream unchanged. The injected executors are only handed on to the base class.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class SwitchFavChannel extends ZGUseCaseParametric<Boolean, CatalogueData, RBTRepository> {

    @Inject
    public SwitchFavChannel(RBTRepository rbtRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(rbtRepository, threadExecutor, postExecutionThread);
    }


    @Override
    Observable<Boolean> getUseCaseObservable(CatalogueData catalogueData) {
        return getRBTRepository().switchFavChannel(catalogueData);
    }
}
