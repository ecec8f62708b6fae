/*
 * Fetches one page of music-box catalogue entries from the RBT repository as an Observable of
 * CatalogueData lists. The repository and both executors go through the two-parameter base class.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class GetMusicBoxesData extends ZGUseCaseParametric2<List<CatalogueData>, Integer, Integer> {

    @Inject
    public GetMusicBoxesData(RBTRepository rbtRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * Page and size are forwarded unchanged, so how pages are counted and bounded is decided by
     * the repository.
     */
    @Override
    protected Observable<List<CatalogueData>> getUseCaseObservable(Integer page, Integer size) {
        return getRBTRepository().getMusicBoxes(page, size);
    }
}
