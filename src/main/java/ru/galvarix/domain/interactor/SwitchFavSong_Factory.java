/*
 * Makes SwitchFavSong objects on request. The providers given to create supply the repository and
 * the two execution threads. The get method passes them to the constructor, and the members
 * injector runs on the result before it is returned.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class SwitchFavSong_Factory implements Factory<SwitchFavSong> {
  /**
   * Runs after the constructor, so member injection sees a complete SwitchFavSong.
   */
  private final MembersInjector<SwitchFavSong> membersInjector;

  private final Provider<RBTRepository> rbtRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public SwitchFavSong_Factory(
      MembersInjector<SwitchFavSong> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {  
    // The asserts guard against null only while assertions are enabled. Otherwise a null is
    // stored, and get fails with NullPointerException on first use.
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
  public SwitchFavSong get() {    
    // A new SwitchFavSong is built per call; this factory keeps no instance of its own.
    SwitchFavSong instance =
        new SwitchFavSong(
            rbtRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * Static equivalent of the constructor, taking the same four arguments in the same order.
   */
  public static Factory<SwitchFavSong> create(
      MembersInjector<SwitchFavSong> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {    
    return new SwitchFavSong_Factory(
        membersInjector,
        rbtRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }
}
