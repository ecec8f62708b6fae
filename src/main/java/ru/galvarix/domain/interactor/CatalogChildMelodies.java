/*
 * Loads the melodies that sit under one parent in the catalog by passing the parent id to the
 * repository's getChildMelodies, which emits a list of Melody.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.Melody;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class CatalogChildMelodies extends ZGUseCaseParametric<List<Melody>, Integer, RBTRepository> {

	@Inject
	public CatalogChildMelodies(RBTRepository rbtRepository,
								ThreadExecutor threadExecutor,
								PostExecutionThread postExecutionThread) {
		super(rbtRepository, threadExecutor, postExecutionThread);
	}

	@Override
	protected Observable<List<Melody>> getUseCaseObservable(Integer parentId) {
		return getRBTRepository().getChildMelodies(parentId);
	}
}
