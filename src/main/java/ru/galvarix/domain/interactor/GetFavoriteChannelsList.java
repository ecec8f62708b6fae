/*
 * Exposes the repository's favourite channels as an Observable of CatalogueData lists. The use
 * case takes no arguments and passes the repository and executors to ZGUseCase.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class GetFavoriteChannelsList extends ZGUseCase<List<CatalogueData>> {

    @Inject
    public GetFavoriteChannelsList(RBTRepository RBTRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(RBTRepository, threadExecutor, postExecutionThread);
    }

    /**
     * The repository result is returned untouched, without filtering or merging.
     */
    @Override
    protected Observable<List<CatalogueData>> getUseCaseObservable() {
        return getRBTRepository().getFavChannelsList();
    }
}
