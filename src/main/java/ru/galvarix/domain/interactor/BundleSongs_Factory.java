/*
 * Produces BundleSongs objects for Dagger from a members injector and three providers. Each get()
 * draws the repository, executor and post-execution thread from their providers, builds the use
 * case with them and then applies member injection.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class BundleSongs_Factory implements Factory<BundleSongs> {
	private final MembersInjector<BundleSongs> membersInjector;
	private final Provider<RBTRepository> rbtRepositoryProvider;
	private final Provider<ThreadExecutor> threadExecutorProvider;
	private final Provider<PostExecutionThread> postExecutionThreadProvider;

	/**
	 * The asserts are active only when the JVM runs with assertions enabled. Otherwise a null
	 * provider or injector is kept, and the error appears when get() dereferences it.
	 */
	public BundleSongs_Factory(MembersInjector<BundleSongs> membersInjector, Provider<RBTRepository> rbtRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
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
	public BundleSongs get() {
		// Construction comes before injectMembers, so anything set by member injection is still
		// unset during the BundleSongs constructor. Each call yields a separate instance.
		BundleSongs instance = new BundleSongs(rbtRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
		membersInjector.injectMembers(instance);
		return instance;
	}

	public static Factory<BundleSongs> create(MembersInjector<BundleSongs> membersInjector, Provider<RBTRepository> rbtRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
		return new BundleSongs_Factory(membersInjector, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
	}
}
