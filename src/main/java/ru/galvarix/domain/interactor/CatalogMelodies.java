/*
 * Loads the catalog's top-level list of Melody by returning the repository's getMelodies
 * observable. It takes no parameter, unlike the child-melody variant, which needs a parent id.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.Melody;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class CatalogMelodies extends ZGUseCase<List<Melody>> {

	@Inject
	public CatalogMelodies(RBTRepository RBTRepository,
						   ThreadExecutor threadExecutor,
						   PostExecutionThread postExecutionThread) {
		super(RBTRepository, threadExecutor, postExecutionThread);
	}

	@Override
	protected Observable<List<Melody>> getUseCaseObservable() {
		return getRBTRepository().getMelodies();
	}

}
