/*
 * Builds AccountServices instances for Dagger. It keeps one provider per constructor argument plus
 * a members injector. Each get() pulls values from the three providers, constructs the use case
 * and then runs member injection on the new object.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class AccountServices_Factory implements Factory<AccountServices> {
	private final MembersInjector<AccountServices> membersInjector;
	private final Provider<RBTRepository> rbtRepositoryProvider;
	private final Provider<ThreadExecutor> threadExecutorProvider;
	private final Provider<PostExecutionThread> postExecutionThreadProvider;

	/**
	 * The null checks are Java assert statements, so they run only when the JVM has assertions
	 * enabled. Without them, a null argument is stored here and fails later inside get().
	 */
	public AccountServices_Factory(MembersInjector<AccountServices> membersInjector, Provider<RBTRepository> rbtRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
		assert membersInjector != null;
		this.membersInjector = membersInjector;
		assert rbtRepositoryProvider != null;
		this.rbtRepositoryProvider = rbtRepositoryProvider;
		assert threadExecutorProvider != null;
		this.threadExecutorProvider = threadExecutorProvider;
		assert postExecutionThreadProvider != null;
		this.postExecutionThreadProvider = postExecutionThreadProvider;
	}

	@Override
	public AccountServices get() {
		AccountServices instance =
				new AccountServices(rbtRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
		// Member injection runs after the constructor returns, so any injected fields or methods
		// of AccountServices are not yet set while its constructor executes.
		membersInjector.injectMembers(instance);
		return instance;
	}

	public static Factory<AccountServices> create(MembersInjector<AccountServices> membersInjector, Provider<RBTRepository> rbtRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
		return new AccountServices_Factory(membersInjector, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
	}
}
