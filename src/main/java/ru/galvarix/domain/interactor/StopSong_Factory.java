/*
 * Supplies StopSong objects to Dagger. The static create method stores a members injector plus
 * providers for the repository and both execution threads. The get method builds a new StopSong
 * from the providers' current values, then runs the injector on it.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class StopSong_Factory implements Factory<StopSong> {
  private final MembersInjector<StopSong> membersInjector;

  private final Provider<RBTRepository> RBTRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public StopSong_Factory(
      MembersInjector<StopSong> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {  
    // The null checks are asserts, active only when the JVM enables assertions. Otherwise a null
    // is kept and surfaces as a NullPointerException inside get.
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
  public StopSong get() {    
    // Each call constructs a fresh StopSong; this factory holds no instance of its own.
    StopSong instance =
        new StopSong(
            RBTRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    // Member injection must follow construction, since the injector writes into the instance the
    // constructor just made.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<StopSong> create(
      MembersInjector<StopSong> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {    
    return new StopSong_Factory(
        membersInjector,
        RBTRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }
}
