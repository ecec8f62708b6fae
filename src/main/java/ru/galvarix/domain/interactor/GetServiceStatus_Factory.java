/*
 * Creates GetServiceStatus objects for Dagger. It holds a member injector and providers for the
 * repository, the executor and the post-execution thread. get asks each provider for a value,
 * hands the values to the GetServiceStatus constructor in that order, and then applies member
 * injection before returning the new instance.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class GetServiceStatus_Factory implements Factory<GetServiceStatus> {
  private final MembersInjector<GetServiceStatus> membersInjector;
  /**
   * Capitalised name kept as written; it supplies the RBTRepository passed to the use case
   * constructor.
   */
  private final Provider<RBTRepository> RBTRepositoryProvider;
  private final Provider<ThreadExecutor> threadExecutorProvider;
  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public GetServiceStatus_Factory(
      MembersInjector<GetServiceStatus> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Active only with assertions enabled; in normal runs a null argument is stored and breaks the
    // first get.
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
  public GetServiceStatus get() {
    // Every call builds a fresh GetServiceStatus rather than reusing one.
    GetServiceStatus instance =
        new GetServiceStatus(
            RBTRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    // Member injection needs the constructed object, so it follows construction.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<GetServiceStatus> create(
      MembersInjector<GetServiceStatus> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new GetServiceStatus_Factory(
        membersInjector, RBTRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }
}
