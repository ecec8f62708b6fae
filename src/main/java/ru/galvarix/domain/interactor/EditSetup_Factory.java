/*
 * Produces EditSetup use cases for Dagger's graph. The constructor records a members injector and
 * three providers. On each get(), the repository, thread executor and post-execution thread
 * providers are queried, the values are given to the EditSetup constructor, and the new object is
 * then passed to the members injector. create is a static shortcut returning a new factory typed
 * as Factory.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class EditSetup_Factory implements Factory<EditSetup> {
  /**
   * Runs on the finished EditSetup inside get(), so any members it sets are present before the
   * caller sees the object.
   */
  private final MembersInjector<EditSetup> membersInjector;

  private final Provider<RBTRepository> rbtRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public EditSetup_Factory(
      MembersInjector<EditSetup> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // With assertions disabled these lines do nothing, and a missing provider is only noticed when
    // get() dereferences it.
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
  public EditSetup get() {
    // Returns a new EditSetup every time; two get() calls never share an instance through this
    // factory.
    EditSetup instance =
        new EditSetup(
            rbtRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<EditSetup> create(
      MembersInjector<EditSetup> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new EditSetup_Factory(
        membersInjector,
        rbtRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }
}
