/*
 * Supplies GetTabData instances. The member injector and three providers are stored once. Each get
 * call takes a repository, thread executor and post-execution thread from them, builds a
 * GetTabData, runs member injection on it, and returns it. No instance is kept between calls.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class GetTabData_Factory implements Factory<GetTabData> {
  private final MembersInjector<GetTabData> membersInjector;
  /**
   * Capitalised field name as written; it is the source of the RBTRepository passed to GetTabData.
   */
  private final Provider<RBTRepository> RBTRepositoryProvider;
  private final Provider<ThreadExecutor> threadExecutorProvider;
  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public GetTabData_Factory(
      MembersInjector<GetTabData> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // These asserts are checked only when assertions are enabled. Otherwise a null provider goes
    // unnoticed until get calls it.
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
  public GetTabData get() {
    // Values come from the providers in constructor parameter order.
    GetTabData instance =
        new GetTabData(
            RBTRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    // Run after the constructor so that injection acts on a complete object.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<GetTabData> create(
      MembersInjector<GetTabData> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new GetTabData_Factory(
        membersInjector, RBTRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }
}
