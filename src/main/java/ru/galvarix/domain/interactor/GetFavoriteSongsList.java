/*
 * Loads the favourite songs and flags those already among the account's songs as purchased.
 * zipWith pairs each emission of the favourites stream with the matching emission of the
 * account-songs stream and feeds the pair to favoriteChannelsList.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class GetFavoriteSongsList extends ZGUseCase<List<Song>> {
    ThreadExecutor threadExecutor;

    @Inject
    public GetFavoriteSongsList(RBTRepository RBTRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(RBTRepository, threadExecutor, postExecutionThread);
        this.threadExecutor = threadExecutor;
    }

    @Override
    protected Observable<List<Song>> getUseCaseObservable() {
        // A result appears only once both sources have emitted, and zipping stops as soon as
        // either source completes.
        return getRBTRepository().getFavSongsList().zipWith(
                getRBTRepository().getAccountSongs(),
                (o, o2) -> favoriteChannelsList(o, o2)
                );
    }

    // Marks favourite songs that the account already owns as purchased
    public List<Song> favoriteChannelsList(List<Song>favSongsList, List<Song> accountSongsList) {
        // The songs are changed in place, and the returned list is the same object that was passed
        // in.
        for (Song song: favSongsList) {
            // Membership uses Song's equals through List.contains, and one linear scan per
            // favourite song. For example, favourites [A, B] and account songs [B, C] flag only B.
            if (accountSongsList.contains(song)) {
                song.setPurchased(true);
            }
        }

        return favSongsList;
    }
}
