/*
 * Produces GroupUseCase objects on demand. Constructor and create store a member injector plus
 * providers for the repository, executor and post-execution thread. get pulls one value from each
 * provider, constructs GroupUseCase with them in that order, and then runs member injection. Each
 * call returns a new instance.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

/**
 * Builds GroupUseCase for Dagger; rbtRepositoryProvider supplies the RBTRepository.
 */
public final class GroupUseCase_Factory implements Factory<GroupUseCase> {
  /**
   * Invoked on the instance only after its constructor returns, so member injection sees a
   * finished object.
   */
  private final MembersInjector<GroupUseCase> membersInjector;
  private final Provider<RBTRepository> rbtRepositoryProvider;
  private final Provider<ThreadExecutor> threadExecutorProvider;
  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public GroupUseCase_Factory(
      MembersInjector<GroupUseCase> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // These guards fire only when the JVM runs with assertions enabled. Without them, null is
    // accepted here and causes a NullPointerException in get.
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
  public GroupUseCase get() {
    // No caching takes place, so repeated get calls give distinct GroupUseCase objects.
    GroupUseCase instance =
        new GroupUseCase(
            rbtRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * Static helper that is the same as calling the constructor with these four arguments.
   */
  public static Factory<GroupUseCase> create(
      MembersInjector<GroupUseCase> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new GroupUseCase_Factory(
        membersInjector, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }
}
