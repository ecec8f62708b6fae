/*
 * Builds GetFavoriteMelodies objects on request from Dagger. Four collaborators are stored at
 * construction: a members injector and providers for the repository, the thread executor and the
 * post-execution thread. A get() call reads the three providers once each, creates a new
 * GetFavoriteMelodies from those values in constructor order and applies member injection before
 * returning it. create() merely forwards its four arguments to a new factory.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class GetFavoriteMelodies_Factory implements Factory<GetFavoriteMelodies> {
  private final MembersInjector<GetFavoriteMelodies> membersInjector;

  private final Provider<RBTRepository> RBTRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public GetFavoriteMelodies_Factory(
      MembersInjector<GetFavoriteMelodies> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // When assertions are disabled at runtime these checks do nothing, and a null provider is
    // kept.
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
  public GetFavoriteMelodies get() {
    GetFavoriteMelodies instance = new GetFavoriteMelodies(
        RBTRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
    // The instance is complete only after this call, since member injection fills anything the
    // constructor did not set.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<GetFavoriteMelodies> create(
      MembersInjector<GetFavoriteMelodies> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new GetFavoriteMelodies_Factory(
        membersInjector, RBTRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }
}
