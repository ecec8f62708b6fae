/*
 * Plays a song through the repository: with two inputs, a Song and a branch string, this
 * ZGUseCaseParametric2 subclass hands both unchanged to the repository's playSong and returns the
 * resulting Observable of Success.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class PlaySong extends ZGUseCaseParametric2<Success, Song, String> {

    @Inject
    public PlaySong(
            RBTRepository RBTRepository,
            ThreadExecutor threadExecutor,
            PostExecutionThread postExecutionThread
    ) {
        super(RBTRepository, threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<Success> getUseCaseObservable(Song song, String branch) {
        return getRBTRepository().playSong(song, branch);
    }
}
