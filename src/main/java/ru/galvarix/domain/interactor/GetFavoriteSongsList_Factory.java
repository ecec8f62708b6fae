/*
 * Creates GetFavoriteSongsList instances for Dagger. It stores a members injector and providers
 * for the repository, the thread executor and the post-execution thread. Every get() reads each
 * provider once and passes the three values to the GetFavoriteSongsList constructor, which hands
 * all three to its base class and also keeps the executor in its own field. It then runs member
 * injection and returns the object. create() simply wraps its arguments in a new factory.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class GetFavoriteSongsList_Factory implements Factory<GetFavoriteSongsList> {
  private final MembersInjector<GetFavoriteSongsList> membersInjector;

  private final Provider<RBTRepository> RBTRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public GetFavoriteSongsList_Factory(
      MembersInjector<GetFavoriteSongsList> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // These asserts take effect only when the JVM runs with assertions enabled; otherwise nulls
    // pass through silently.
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
  public GetFavoriteSongsList get() {
    GetFavoriteSongsList instance = new GetFavoriteSongsList(
        RBTRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
    // Member injection must follow construction, as it operates on the already-built object.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<GetFavoriteSongsList> create(
      MembersInjector<GetFavoriteSongsList> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new GetFavoriteSongsList_Factory(
        membersInjector, RBTRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }
}
