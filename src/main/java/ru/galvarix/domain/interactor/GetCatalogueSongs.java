/*
 * Use case that loads one page of songs for a catalogue id. ZGUseCasePageable provides the Paging
 * argument, and this class passes its page and size, together with the id, to the repository's
 * getCatalogueSongs.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.Paging;
import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class GetCatalogueSongs extends ZGUseCasePageable<List<Song>, Integer> {

    @Inject
    public GetCatalogueSongs(RBTRepository rbtRepository, ThreadExecutor threadExecutor,
                    PostExecutionThread postExecutionThread) {
        super(rbtRepository, threadExecutor, postExecutionThread);
    }

    /**
     * For example, a Paging whose getPage returns 2 and getSize returns 20 asks the repository for
     * getCatalogueSongs(id, 2, 20). A null paging throws a NullPointerException before the
     * repository is called.
     */
    @Override
    protected Observable<List<Song>> getUseCaseObservable(Integer catalogueId, Paging paging) {
        return getRBTRepository().getCatalogueSongs(catalogueId, paging.getPage(), paging.getSize());
    }
}
