/*
 * Runs a paged song search: the hook receives SearchData and a Paging object, unpacks the page and
 * size from Paging, and passes them with the search data to the repository, whose Observable emits
 * a list of songs.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.Paging;
import ru.galvarix.domain.data.SearchData;
import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class Search extends ZGUseCasePageable<List<Song>, SearchData> {

    @Inject
    public Search(
            RBTRepository RBTRepository,
            ThreadExecutor threadExecutor,
            PostExecutionThread postExecutionThread
    ) {
        super(RBTRepository, threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<List<Song>> getUseCaseObservable(SearchData searchData, Paging paging) {
        // If paging is null, getPage() throws a NullPointerException before the repository is
        // reached.
        return getRBTRepository().search(
                searchData,
                paging.getPage(),
                paging.getSize()
        );
    }
}
