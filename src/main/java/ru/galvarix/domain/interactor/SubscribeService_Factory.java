/*
 * Creates SubscribeService instances for the dependency graph. The create method captures a
 * members injector and providers for RBTRepository, ThreadExecutor and PostExecutionThread. The
 * get method resolves the three providers in that order, passes the results to the constructor,
 * then hands the new object to the injector.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class SubscribeService_Factory implements Factory<SubscribeService> {
  /**
   * Fills any injectable members of the new SubscribeService once the constructor has finished.
   */
  private final MembersInjector<SubscribeService> membersInjector;

  private final Provider<RBTRepository> RBTRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public SubscribeService_Factory(
      MembersInjector<SubscribeService> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {  
    // The asserts hold only when assertions are enabled. A null argument otherwise goes unnoticed
    // until get dereferences it and throws NullPointerException.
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
  public SubscribeService get() {    
    // No instance is reused here: every get call allocates a new SubscribeService from freshly
    // resolved providers.
    SubscribeService instance =
        new SubscribeService(
            RBTRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * Static equivalent of the constructor, taking the same four arguments in the same order.
   */
  public static Factory<SubscribeService> create(
      MembersInjector<SubscribeService> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {    
    return new SubscribeService_Factory(
        membersInjector,
        RBTRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }
}
