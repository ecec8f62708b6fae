/*
 * Hands Dagger new GetAccountSongs objects. It keeps a members injector and three providers. get()
 * asks the repository, thread executor and post-execution thread providers for values, builds the
 * use case, then lets the members injector complete it before returning. The static create builds
 * a factory and returns it as the Factory interface.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class GetAccountSongs_Factory implements Factory<GetAccountSongs> {
  /**
   * Completes each new GetAccountSongs after its constructor returns; it is called
   * unconditionally, so null here breaks get().
   */
  private final MembersInjector<GetAccountSongs> membersInjector;

  private final Provider<RBTRepository> rbtRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public GetAccountSongs_Factory(
      MembersInjector<GetAccountSongs> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // A null argument is caught only when assertions are enabled; otherwise it is kept and get()
    // throws a NullPointerException on first use.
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
  public GetAccountSongs get() {
    // A separate GetAccountSongs is made for each call, so no instance is shared between callers
    // through this factory.
    GetAccountSongs instance =
        new GetAccountSongs(
            rbtRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<GetAccountSongs> create(
      MembersInjector<GetAccountSongs> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new GetAccountSongs_Factory(
        membersInjector,
        rbtRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }
}
