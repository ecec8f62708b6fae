/*
 * Creates AddFavoriteMelody use cases for Dagger from three providers and a members injector.
 * get() asks each provider for a value, passes the values to the constructor in the order
 * repository, executor, post-execution thread, then injects members into the result.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class AddFavoriteMelody_Factory implements Factory<AddFavoriteMelody> {
	private final MembersInjector<AddFavoriteMelody> membersInjector;
	private final Provider<RBTRepository> rbtRepositoryProvider;
	private final Provider<ThreadExecutor> threadExecutorProvider;
	private final Provider<PostExecutionThread> postExecutionThreadProvider;

	/**
	 * These asserts guard against null arguments only when assertions are enabled at runtime.
	 * Otherwise a null is accepted and the failure surfaces on the first get().
	 */
	public AddFavoriteMelody_Factory(MembersInjector<AddFavoriteMelody> membersInjector, Provider<RBTRepository> rbtRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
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
	public AddFavoriteMelody get() {
		// Every call asks the providers again and builds a new object, so whether two instances
		// share a repository or executor depends on how those providers are scoped.
		AddFavoriteMelody instance =
				new AddFavoriteMelody(rbtRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
		// Injection follows construction, so members injected here are unavailable inside the
		// constructor.
		membersInjector.injectMembers(instance);
		return instance;
	}

	public static Factory<AddFavoriteMelody> create(MembersInjector<AddFavoriteMelody> membersInjector, Provider<RBTRepository> rbtRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
		return new AddFavoriteMelody_Factory(membersInjector, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
	}
}
