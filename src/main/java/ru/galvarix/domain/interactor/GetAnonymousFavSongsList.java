/*
 * Use case without input that returns the repository's getFavSongsList Observable, the same
 * favourites source GetAccountSongs zips with account songs. The constructor passes the repository
 * and both threads to ZGUseCase unchanged.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class GetAnonymousFavSongsList extends ZGUseCase<List<Song>> {
    @Inject
    public GetAnonymousFavSongsList(RBTRepository RBTRepository, ThreadExecutor threadExecutor,
                                    PostExecutionThread postExecutionThread) {
        super(RBTRepository, threadExecutor, postExecutionThread);
    }

    /**
     * Emits the repository's favourites list directly, with no merging against account songs,
     * unlike GetAccountSongs.
     */
    @Override
    protected Observable<List<Song>> getUseCaseObservable() {
        return getRBTRepository().getFavSongsList();
    }
}
