/*
 * Passes a Song to the repository's switchFavSong call and returns that Boolean stream unchanged.
 * The executors are only handed on to the base class.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class SwitchFavSong extends ZGUseCaseParametric<Boolean, Song, RBTRepository>{

    @Inject
    public SwitchFavSong(RBTRepository rbtRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(rbtRepository, threadExecutor, postExecutionThread);
    }

    @Override
    Observable<Boolean> getUseCaseObservable(Song song) {
        return getRBTRepository().switchFavSong(song);
    }
}
