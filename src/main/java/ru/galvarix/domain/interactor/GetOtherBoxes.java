/*
 * Use case that loads a List of CatalogueData for a phone string by delegating to
 * RBTRepository.getOtherBoxes. The repository and both thread objects go straight to the
 * ZGUseCaseParametric constructor.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class GetOtherBoxes extends ZGUseCaseParametric<List<CatalogueData>, String, RBTRepository> {

    @Inject
    public GetOtherBoxes(RBTRepository rbtRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(rbtRepository, threadExecutor, postExecutionThread);
    }

    @Override
    Observable<List<CatalogueData>> getUseCaseObservable(String phone) {
        return getRBTRepository().getOtherBoxes(phone);
    }

}
