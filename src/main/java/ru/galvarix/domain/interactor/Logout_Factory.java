/*
 * Creates Logout instances on demand for Dagger: the constructor stores four dependencies, get()
 * builds a new Logout from the three providers' current values and then injects its members, and
 * create is a static shortcut for the constructor.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class Logout_Factory implements Factory<Logout> {
  private final MembersInjector<Logout> membersInjector;

  private final Provider<RBTRepository> rbtRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public Logout_Factory(
      MembersInjector<Logout> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Asserts guard against null arguments only when the JVM has assertions on; with them off,
    // nulls are stored without complaint.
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
  public Logout get() {
    // Providers are read in constructor order: repository, then executor, then post-execution
    // thread.
    Logout instance =
        new Logout(
            rbtRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    // Injection comes after construction because it operates on an existing object; skipping it
    // would leave any injectable members of Logout's class hierarchy unset.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<Logout> create(
      MembersInjector<Logout> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new Logout_Factory(
        membersInjector, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }
}
