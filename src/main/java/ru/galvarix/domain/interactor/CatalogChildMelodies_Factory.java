/*
 * Builds CatalogChildMelodies for Dagger. The factory keeps providers for each constructor
 * argument and a members injector. get() fetches one value from each provider, passes them to the
 * constructor in the order repository, executor, post-execution thread, and finishes with member
 * injection on the new object.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class CatalogChildMelodies_Factory implements Factory<CatalogChildMelodies> {
	private final MembersInjector<CatalogChildMelodies> membersInjector;
	private final Provider<RBTRepository> rbtRepositoryProvider;
	private final Provider<ThreadExecutor> threadExecutorProvider;
	private final Provider<PostExecutionThread> postExecutionThreadProvider;

	/**
	 * Null checks here rely on assert, which the JVM skips unless assertions are enabled. In that
	 * case a null argument is only detected when get() uses it.
	 */
	public CatalogChildMelodies_Factory(MembersInjector<CatalogChildMelodies> membersInjector, Provider<RBTRepository> rbtRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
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
	public CatalogChildMelodies get() {
		// Each get() creates a new CatalogChildMelodies. Member injection happens after the
		// constructor completes, so injected members must not be used from inside the constructor.
		CatalogChildMelodies instance =
				new CatalogChildMelodies(rbtRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
		membersInjector.injectMembers(instance);
		return instance;
	}

	public static Factory<CatalogChildMelodies> create(MembersInjector<CatalogChildMelodies> membersInjector, Provider<RBTRepository> rbtRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
		return new CatalogChildMelodies_Factory(membersInjector, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
	}
}
