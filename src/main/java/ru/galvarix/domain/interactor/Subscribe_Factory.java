/*
 * Produces Subscribe use cases. Each get obtains a repository, thread executor and post-execution
 * thread from the stored providers, calls the Subscribe constructor with them, then lets the
 * members injector complete the object. The static create method is shorthand for the constructor.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class Subscribe_Factory implements Factory<Subscribe> {
  /**
   * Invoked only after construction, completing whatever injection the constructor does not cover.
   */
  private final MembersInjector<Subscribe> membersInjector;

  private final Provider<RBTRepository> rbtRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public Subscribe_Factory(
      MembersInjector<Subscribe> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {  
    // The asserts catch null arguments only when assertions are enabled. Otherwise the failure
    // appears as a NullPointerException when get calls the missing provider or injector.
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
  public Subscribe get() {    
    // Because providers are queried per call, two get results are never the same Subscribe, though
    // their dependencies may be.
    Subscribe instance =
        new Subscribe(
            rbtRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<Subscribe> create(
      MembersInjector<Subscribe> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {    
    return new Subscribe_Factory(
        membersInjector,
        rbtRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }
}
