/*
 * Supplies DeleteFavoriteMelody objects through Dagger's Factory interface. The constructor stores
 * one members injector and three providers. Each get() call pulls a repository, a worker executor
 * and a post-execution thread from those providers, passes them to the DeleteFavoriteMelody
 * constructor, and then runs member injection on the result. The static create method only wraps
 * the constructor so callers receive the object typed as a Factory.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class DeleteFavoriteMelody_Factory implements Factory<DeleteFavoriteMelody> {
  /**
   * Applied to every instance that get() builds, after the constructor has run, so injected fields
   * or methods are filled in on a complete object.
   */
  private final MembersInjector<DeleteFavoriteMelody> membersInjector;

  private final Provider<RBTRepository> rbtRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public DeleteFavoriteMelody_Factory(
      MembersInjector<DeleteFavoriteMelody> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // These checks only run when the JVM has assertions enabled; otherwise a null argument is
    // stored as it is and the first get() call throws a NullPointerException.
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
  public DeleteFavoriteMelody get() {
    // Nothing is cached, so every call builds a new use case and asks each provider again.
    DeleteFavoriteMelody instance =
        new DeleteFavoriteMelody(
            rbtRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<DeleteFavoriteMelody> create(
      MembersInjector<DeleteFavoriteMelody> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new DeleteFavoriteMelody_Factory(
        membersInjector,
        rbtRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }
}
