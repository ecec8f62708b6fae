/*
 * Supplies Branches instances to Dagger. It stores a members injector and providers for the
 * repository, the thread executor and the post-execution thread. On each get() it reads all three
 * providers, constructs Branches with them and runs member injection before returning it.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class Branches_Factory implements Factory<Branches> {
	private final MembersInjector<Branches> membersInjector;
	private final Provider<RBTRepository> RBTRepositoryProvider;
	private final Provider<ThreadExecutor> threadExecutorProvider;
	private final Provider<PostExecutionThread> postExecutionThreadProvider;

	/**
	 * Because these are assert statements, null arguments are rejected only when assertions are
	 * enabled. With them disabled, the null is stored and get() fails instead.
	 */
	public Branches_Factory(MembersInjector<Branches> membersInjector, Provider<RBTRepository> RBTRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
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
	public Branches get() {
		// A fresh Branches is constructed per get(), and members are injected only after the
		// constructor has finished, so the constructor cannot rely on injected members.
		Branches instance = new Branches(RBTRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
		membersInjector.injectMembers(instance);
		return instance;
	}

	public static Factory<Branches> create(MembersInjector<Branches> membersInjector, Provider<RBTRepository> RBTRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
		return new Branches_Factory(membersInjector, RBTRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
	}
}
