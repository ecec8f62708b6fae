/*
 * Loads the account's songs and marks the ones that also appear in the favourites list.
 * getUseCaseObservable pairs the repository's account-song stream with its favourites stream using
 * zipWith, and favoriteChannelsList merges each pair. The songs in the account list are changed in
 * place and the same list is emitted.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class GetAccountSongs extends ZGUseCase<List<Song>> {
    @Inject
    public GetAccountSongs(RBTRepository rbtRepository, ThreadExecutor threadExecutor,
                           PostExecutionThread postExecutionThread) {
        super(rbtRepository, threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<List<Song>> getUseCaseObservable() {


        // zipWith pairs the two streams emission by emission, so the result emits only as many
        // lists as the shorter stream, and nothing until both have emitted.
        return getRBTRepository().getAccountSongs()
                .zipWith(getRBTRepository().getFavSongsList(), (accountSongsList, favSongsList) ->
                        favoriteChannelsList(accountSongsList, favSongsList));
    }
    /**
     * Matching uses List.contains, so a song counts as a favourite when Song.equals finds it; for
     * example account [A, B] with favourites [B] flags B only. Flags are set but never cleared,
     * and a null list throws a NullPointerException.
     */
    public List<Song> favoriteChannelsList(List<Song> accountSongsList, List<Song> favSongsList) {
        for (Song song : accountSongsList) {
            if (favSongsList.contains(song)) {
                song.setFavorite(true);
            }
        }
        return accountSongsList;
    }
}
