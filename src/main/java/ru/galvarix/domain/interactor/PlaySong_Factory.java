/*
 * Gives Dagger a way to build PlaySong: the factory keeps a provider per constructor argument and
 * a members injector, and get() constructs a fresh PlaySong from the providers' values before
 * injecting its members.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class PlaySong_Factory implements Factory<PlaySong> {
  private final MembersInjector<PlaySong> membersInjector;

  /**
   * Supplies the repository; it is queried on every get(), so whether PlaySong objects share one
   * repository depends on how this provider is scoped.
   */
  private final Provider<RBTRepository> RBTRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public PlaySong_Factory(
      MembersInjector<PlaySong> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Null checks rely on assert, so they run only with assertions enabled; otherwise nulls pass
    // through until get() dereferences them.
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
  public PlaySong get() {
    PlaySong instance =
        new PlaySong(
            RBTRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    // Runs after the constructor so that injection sees the fully built object; the instance is
    // then returned without caching.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<PlaySong> create(
      MembersInjector<PlaySong> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new PlaySong_Factory(
        membersInjector, RBTRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }
}
