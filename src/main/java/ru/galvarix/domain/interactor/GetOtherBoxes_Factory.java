/*
 * Supplies GetOtherBoxes instances to Dagger. The constructor and create only store the member
 * injector and the three providers. All the work happens in get, which fetches the repository,
 * executor and post-execution thread in the constructor's parameter order, builds the use case,
 * then applies member injection.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class GetOtherBoxes_Factory implements Factory<GetOtherBoxes> {
  private final MembersInjector<GetOtherBoxes> membersInjector;
  private final Provider<RBTRepository> rbtRepositoryProvider;
  private final Provider<ThreadExecutor> threadExecutorProvider;
  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public GetOtherBoxes_Factory(
      MembersInjector<GetOtherBoxes> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // The null checks depend on runtime assertions being enabled. Without them, a missing provider
    // is only noticed when get dereferences it.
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
  public GetOtherBoxes get() {
    // A new GetOtherBoxes is created on every call; this factory keeps no instance between calls.
    GetOtherBoxes instance =
        new GetOtherBoxes(
            rbtRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    // Member injection has to come last because it works on the fully constructed object.
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * Static entry point that is equivalent to calling the constructor with the same four arguments.
   */
  public static Factory<GetOtherBoxes> create(
      MembersInjector<GetOtherBoxes> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new GetOtherBoxes_Factory(
        membersInjector, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }
}
