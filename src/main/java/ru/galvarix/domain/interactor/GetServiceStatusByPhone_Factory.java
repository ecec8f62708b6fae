/*
 * Provides GetServiceStatusByPhone instances to the injection graph. The constructor and create
 * keep one member injector and three providers. Each get call pulls a repository, thread executor
 * and post-execution thread from those providers, constructs the use case from them, then injects
 * its members. Nothing is cached, so two get calls yield two distinct objects.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class GetServiceStatusByPhone_Factory implements Factory<GetServiceStatusByPhone> {
  /**
   * Used only in get, after construction, so field or method injection sees a fully built
   * instance.
   */
  private final MembersInjector<GetServiceStatusByPhone> membersInjector;
  private final Provider<RBTRepository> rbtRepositoryProvider;
  private final Provider<ThreadExecutor> threadExecutorProvider;
  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public GetServiceStatusByPhone_Factory(
      MembersInjector<GetServiceStatusByPhone> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Assertions guard each argument only when enabled at runtime. Otherwise a null provider is
    // accepted here and fails on first use in get.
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
  public GetServiceStatusByPhone get() {
    // The provider order matches the GetServiceStatusByPhone constructor: repository, executor,
    // post-execution thread.
    GetServiceStatusByPhone instance =
        new GetServiceStatusByPhone(
            rbtRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * Equivalent to calling the constructor directly with the same arguments.
   */
  public static Factory<GetServiceStatusByPhone> create(
      MembersInjector<GetServiceStatusByPhone> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new GetServiceStatusByPhone_Factory(
        membersInjector, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }
}
