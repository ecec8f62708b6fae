/*
 * Supplies CreateSetup use cases to Dagger. It stores three providers and a members injector. Each
 * get() takes a repository, executor and post-execution thread from the providers, constructs
 * CreateSetup with them and then runs member injection.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class CreateSetup_Factory implements Factory<CreateSetup> {
	private final MembersInjector<CreateSetup> membersInjector;
	private final Provider<RBTRepository> rbtRepositoryProvider;
	private final Provider<ThreadExecutor> threadExecutorProvider;
	private final Provider<PostExecutionThread> postExecutionThreadProvider;

	/**
	 * Being assert statements, these null checks run only when assertions are enabled. Otherwise a
	 * null argument is accepted here and causes an error later in get().
	 */
	public CreateSetup_Factory(MembersInjector<CreateSetup> membersInjector, Provider<RBTRepository> rbtRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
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
	public CreateSetup get() {
		// Construction precedes injectMembers, so member-injected state is missing while the
		// CreateSetup constructor runs. Each call returns a new object.
		CreateSetup instance =
				new CreateSetup(rbtRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
		membersInjector.injectMembers(instance);
		return instance;
	}

	public static Factory<CreateSetup> create(MembersInjector<CreateSetup> membersInjector, Provider<RBTRepository> rbtRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
		return new CreateSetup_Factory(membersInjector, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
	}
}
