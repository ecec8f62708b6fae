/*
 * Lets Dagger create GetAnonymousFavSongsList objects. A members injector and providers for the
 * repository, thread executor and post-execution thread are fixed at construction. get() pulls one
 * value from each provider, feeds them in that order to the use case constructor, and then runs
 * the members injector on the new object. create wraps the constructor and returns the object
 * typed as a Factory, so callers do not depend on this class.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class GetAnonymousFavSongsList_Factory implements Factory<GetAnonymousFavSongsList> {
  /**
   * Applied after each construction in get(); any members it injects are unset until this call
   * finishes.
   */
  private final MembersInjector<GetAnonymousFavSongsList> membersInjector;

  private final Provider<RBTRepository> RBTRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public GetAnonymousFavSongsList_Factory(
      MembersInjector<GetAnonymousFavSongsList> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // The nulls are checked only by assert, which the JVM skips unless enabled, so in normal runs
    // a null provider reaches get() and throws there.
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
  public GetAnonymousFavSongsList get() {
    // A new use case is built on every call, so repeated get() calls return distinct objects.
    GetAnonymousFavSongsList instance =
        new GetAnonymousFavSongsList(
            RBTRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<GetAnonymousFavSongsList> create(
      MembersInjector<GetAnonymousFavSongsList> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new GetAnonymousFavSongsList_Factory(
        membersInjector,
        RBTRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }
}
