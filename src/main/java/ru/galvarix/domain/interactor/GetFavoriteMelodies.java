/*
 * Supplies the repository's favourite-song references as an Observable of Integer lists, taking no
 * parameters and applying no transformation; the repository and executors go to ZGUseCase.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class GetFavoriteMelodies extends ZGUseCase<List<Integer>> {

    @Inject
    public GetFavoriteMelodies(RBTRepository RBTRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(RBTRepository, threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<List<Integer>> getUseCaseObservable() {
        return getRBTRepository().getFavSongsReferences();
    }
}
