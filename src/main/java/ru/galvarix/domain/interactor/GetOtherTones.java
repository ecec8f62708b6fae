/*
 * Use case that emits the List of Song which RBTRepository.getOtherTones returns for a phone
 * string. Its repository and threads are passed up to ZGUseCaseParametric.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class GetOtherTones extends ZGUseCaseParametric<List<Song>, String, RBTRepository> {

    @Inject
    public GetOtherTones(RBTRepository RBTRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(RBTRepository, threadExecutor, postExecutionThread);
    }

    @Override
    Observable<List<Song>> getUseCaseObservable(String phone) {
        return getRBTRepository().getOtherTones(phone);
    }

}
