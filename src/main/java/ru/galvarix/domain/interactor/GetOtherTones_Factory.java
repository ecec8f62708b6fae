/*
 * Creates GetOtherTones objects on request. It holds one member injector and providers for the
 * repository, background executor and post-execution thread. get resolves the three providers,
 * constructs the use case with them, and then lets the member injector finish the object before
 * returning it.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class GetOtherTones_Factory implements Factory<GetOtherTones> {
  /**
   * Used after the constructor call, so member injection never sees a partly built GetOtherTones.
   */
  private final MembersInjector<GetOtherTones> membersInjector;
  private final Provider<RBTRepository> rbtRepositoryProvider;
  private final Provider<ThreadExecutor> threadExecutorProvider;
  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public GetOtherTones_Factory(
      MembersInjector<GetOtherTones> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // These checks only run with assertions enabled. Without them, a null provider is stored
    // silently and breaks the first get call.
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
  public GetOtherTones get() {
    // The provider values are fetched in the same order as the GetOtherTones constructor
    // parameters: repository, executor, post-execution thread.
    GetOtherTones instance =
        new GetOtherTones(
            rbtRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * Convenience factory method that forwards all four arguments to the constructor.
   */
  public static Factory<GetOtherTones> create(
      MembersInjector<GetOtherTones> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new GetOtherTones_Factory(
        membersInjector, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }
}
