/*
 * Fetches one page of songs that belong to a bundle. The bundle id is the parameter, and the
 * pageable base use case supplies the Paging.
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

public class BundleSongs extends ZGUseCasePageable<List<Song>, Integer> {

	@Inject
	public BundleSongs(RBTRepository rbtRepository,
					   ThreadExecutor threadExecutor,
					   PostExecutionThread postExecutionThread) {
		super(rbtRepository, threadExecutor, postExecutionThread);
	}

	@Override
	protected Observable<List<Song>> getUseCaseObservable(Integer bundleId, Paging paging) {
		return getRBTRepository().getBundleSongs(bundleId, paging.getPage(), paging.getSize());
	}
}
