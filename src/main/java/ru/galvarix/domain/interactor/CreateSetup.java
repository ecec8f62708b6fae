/*
 * Creates a Setup for a Referencable target. Both arguments go unchanged to the repository's
 * createSetup, whose observable emits the resulting Setup.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.Referencable;
import ru.galvarix.domain.data.Setup;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class CreateSetup extends ZGUseCaseParametric2<Setup, Referencable, Setup> {

	@Inject
	public CreateSetup(RBTRepository rbtRepository,
					   ThreadExecutor threadExecutor,
					   PostExecutionThread postExecutionThread) {
		super(rbtRepository, threadExecutor, postExecutionThread);
	}

	@Override
	public Observable<Setup> getUseCaseObservable(Referencable referencable, Setup setup) {
		return getRBTRepository().createSetup(referencable, setup);
	}

}
