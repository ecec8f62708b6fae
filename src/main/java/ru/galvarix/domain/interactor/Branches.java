/*
 * Loads the list of Branch entries by delegating to the repository's getBranches observable. The
 * constructor only hands the repository, worker executor and post-execution thread to the base use
 * case.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.Branch;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class Branches extends ZGUseCase<List<Branch>> {

	@Inject
	public Branches(RBTRepository RBTRepository,
					ThreadExecutor threadExecutor,
					PostExecutionThread postExecutionThread) {
		super(RBTRepository, threadExecutor, postExecutionThread);
	}

	@Override
	protected Observable<List<Branch>> getUseCaseObservable() {
		return getRBTRepository().getBranches();
	}

}
