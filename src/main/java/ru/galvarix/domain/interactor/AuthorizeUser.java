/*
 * Starts user authorization by returning the repository's getAuthorizeUserObservable. It extends
 * the base use case without a type argument, so the observable it returns carries no declared
 * element type.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class AuthorizeUser extends ZGUseCase {

	@Inject
	public AuthorizeUser(RBTRepository RBTRepository,
			ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
		super(RBTRepository, threadExecutor, postExecutionThread);
	}

	@Override
	protected Observable getUseCaseObservable() {
		return getRBTRepository().getAuthorizeUserObservable();
	}
}
