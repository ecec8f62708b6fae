/*
 * Builds UnSubscribeService instances. The constructor or create captures one members injector and
 * three providers. Each get resolves the repository, thread executor and post-execution thread,
 * constructs the use case from them, and runs the injector on it before returning.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class UnSubscribeService_Factory implements Factory<UnSubscribeService> {
  /**
   * Completes injection of members on each new UnSubscribeService after its constructor returns.
   */
  private final MembersInjector<UnSubscribeService> membersInjector;

  private final Provider<RBTRepository> RBTRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public UnSubscribeService_Factory(
      MembersInjector<UnSubscribeService> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {  
    // The non-null checks use assert, so they apply only when the JVM enables assertions.
    // Otherwise a null becomes a NullPointerException in get.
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
  public UnSubscribeService get() {    
    // Providers are resolved anew on every call, and a fresh UnSubscribeService is created each
    // time.
    UnSubscribeService instance =
        new UnSubscribeService(
            RBTRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<UnSubscribeService> create(
      MembersInjector<UnSubscribeService> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {    
    return new UnSubscribeService_Factory(
        membersInjector,
        RBTRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }
}
