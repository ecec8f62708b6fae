/*
 * Fetches a window of channel catalogue entries. The constructor hands the repository and both
 * executors to the two-parameter base class, and the observable simply asks the repository for
 * channel data.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class GetChannelsData extends ZGUseCaseParametric2<List<CatalogueData>, Integer, Integer> {

    @Inject
    public GetChannelsData(RBTRepository rbtRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(rbtRepository, threadExecutor, postExecutionThread);
    }


    /**
     * Offset and size go to the repository exactly as given, so their range and any null handling
     * are decided there.
     */
    @Override
    protected Observable<List<CatalogueData>> getUseCaseObservable(Integer offset, Integer size) {
        return getRBTRepository().getChannelData(offset, size);
    }
}
