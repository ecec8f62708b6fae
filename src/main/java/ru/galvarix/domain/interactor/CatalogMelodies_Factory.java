/*
 * Hands out CatalogMelodies instances to Dagger. The factory holds a members injector and
 * providers for the repository, thread executor and post-execution thread. Every get() reads those
 * providers, constructs the use case and then injects its members.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class CatalogMelodies_Factory implements Factory<CatalogMelodies> {
	private final MembersInjector<CatalogMelodies> membersInjector;
	private final Provider<RBTRepository> RBTRepositoryProvider;
	private final Provider<ThreadExecutor> threadExecutorProvider;
	private final Provider<PostExecutionThread> postExecutionThreadProvider;

	/**
	 * These checks are assert statements, so they take effect only with assertions enabled. With
	 * assertions off, null values are stored and the failure moves to get().
	 */
	public CatalogMelodies_Factory(MembersInjector<CatalogMelodies> membersInjector, Provider<RBTRepository> RBTRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
		assert membersInjector != null;
		this.membersInjector = membersInjector;
		assert RBTRepositoryProvider != null;
		this.RBTRepositoryProvider = RBTRepositoryProvider;
		assert threadExecutorProvider != null;
		this.threadExecutorProvider = threadExecutorProvider;
		assert postExecutionThreadProvider != null;
		this.postExecutionThreadProvider = postExecutionThreadProvider;
	}

	@Override
	public CatalogMelodies get() {
		// Injection runs on the already constructed object, so the constructor cannot see injected
		// members. Each call builds a separate instance from whatever the providers currently
		// return.
		CatalogMelodies instance =
				new CatalogMelodies(RBTRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
		membersInjector.injectMembers(instance);
		return instance;
	}

	public static Factory<CatalogMelodies> create(MembersInjector<CatalogMelodies> membersInjector, Provider<RBTRepository> RBTRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
		return new CatalogMelodies_Factory(membersInjector, RBTRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
	}
}
