/*
 * Wires SwitchFavChannel for Dagger. The create method stores a members injector and providers for
 * the repository and the two execution-thread types. The get method turns those providers into
 * constructor arguments, builds a new SwitchFavChannel and finishes it with the members injector.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class SwitchFavChannel_Factory implements Factory<SwitchFavChannel> {
  /**
   * Applied last in get, so injection targets an already constructed object.
   */
  private final MembersInjector<SwitchFavChannel> membersInjector;

  private final Provider<RBTRepository> rbtRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public SwitchFavChannel_Factory(
      MembersInjector<SwitchFavChannel> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {  
    // The null guards here are assert statements, so they do nothing unless assertions are on. A
    // null then shows up as a NullPointerException in get.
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
  public SwitchFavChannel get() {    
    // The three providers are read in constructor-argument order each time, so every call returns
    // a distinct SwitchFavChannel.
    SwitchFavChannel instance =
        new SwitchFavChannel(
            rbtRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<SwitchFavChannel> create(
      MembersInjector<SwitchFavChannel> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {    
    return new SwitchFavChannel_Factory(
        membersInjector,
        rbtRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }
}
