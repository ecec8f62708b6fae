/*
 * Creates GetFavoriteChannelsList instances for Dagger. The constructor keeps a members injector
 * together with providers for the RBT repository, the thread executor and the post-execution
 * thread. Each get() pulls one value from every provider, builds a new GetFavoriteChannelsList
 * from the three values and then runs member injection on it. The static create() constructs the
 * factory from the same four arguments, so callers never need to call the constructor directly.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class GetFavoriteChannelsList_Factory implements Factory<GetFavoriteChannelsList> {
  private final MembersInjector<GetFavoriteChannelsList> membersInjector;

  private final Provider<RBTRepository> RBTRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public GetFavoriteChannelsList_Factory(
      MembersInjector<GetFavoriteChannelsList> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Assertions are evaluated only with runtime assertions switched on; without them these lines
    // just assign the fields.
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
  public GetFavoriteChannelsList get() {
    GetFavoriteChannelsList instance = new GetFavoriteChannelsList(
        RBTRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
    // Injection happens after construction because the injector works on an existing object;
    // reversing the two steps is not possible.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<GetFavoriteChannelsList> create(
      MembersInjector<GetFavoriteChannelsList> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new GetFavoriteChannelsList_Factory(
        membersInjector, RBTRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }
}
