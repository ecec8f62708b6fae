/*
 * Fetches the account's services as a map from ServiceType to ServiceState by returning the
 * repository's getAccountServices observable. The constructor only forwards the repository, the
 * worker executor and the post-execution thread to the base use case.
 */
package ru.galvarix.domain.interactor;

import java.util.Map;

import javax.inject.Inject;

import ru.galvarix.domain.data.ServiceState;
import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class AccountServices extends ZGUseCase<Map<ServiceType, ServiceState>> {

	@Inject
	public AccountServices(RBTRepository rbtRepository,
						   ThreadExecutor threadExecutor,
						   PostExecutionThread postExecutionThread) {
		super(rbtRepository, threadExecutor, postExecutionThread);
	}

	@Override
	public Observable<Map<ServiceType, ServiceState>> getUseCaseObservable() {
		return getRBTRepository().getAccountServices();
	}

}
