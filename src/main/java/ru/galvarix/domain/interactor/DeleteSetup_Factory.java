/*
 * Creates DeleteSetup use cases on request for Dagger. Four collaborators are captured at
 * construction: a members injector plus providers for the repository, the worker executor and the
 * post-execution thread. get() builds the object from freshly requested provider values and only
 * then injects its members. The static create returns the same factory under its Factory
 * interface.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class DeleteSetup_Factory implements Factory<DeleteSetup> {
  /**
   * Fills injectable members of each DeleteSetup after construction and must not be null, because
   * get() calls it without a check.
   */
  private final MembersInjector<DeleteSetup> membersInjector;

  private final Provider<RBTRepository> rbtRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public DeleteSetup_Factory(
      MembersInjector<DeleteSetup> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Only guards against null when assertions are on; with them off, a null is stored and
    // surfaces as a NullPointerException inside get().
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
  public DeleteSetup get() {
    // The three providers are read in constructor-parameter order, and each call produces a
    // distinct DeleteSetup.
    DeleteSetup instance =
        new DeleteSetup(
            rbtRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<DeleteSetup> create(
      MembersInjector<DeleteSetup> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new DeleteSetup_Factory(
        membersInjector,
        rbtRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }
}
