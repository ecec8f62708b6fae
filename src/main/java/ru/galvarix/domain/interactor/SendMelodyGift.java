/*
 * Use case that sends a Song to a recipient given as a string and returns the Success stream from
 * the repository's sendMelodyGift call. The three injected collaborators go straight to the base
 * constructor.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class SendMelodyGift extends ZGUseCaseParametric2<Success, Song, String> {

    @Inject
    public SendMelodyGift(RBTRepository rbtRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(rbtRepository, threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<Success> getUseCaseObservable(Song song, String phoneTo) {
        // Both arguments are forwarded unchanged, with no null or format check made here.
        return getRBTRepository().sendMelodyGift(song, phoneTo);
    }
}
