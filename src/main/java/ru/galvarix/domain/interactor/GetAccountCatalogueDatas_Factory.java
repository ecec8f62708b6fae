/*
 * Gives Dagger a way to obtain GetAccountCatalogueDatas objects. The constructor keeps a members
 * injector and providers for the repository, the thread executor and the post-execution thread.
 * Every get() call requests one value from each provider, constructs the use case from them, runs
 * member injection, and returns the result. create simply calls the constructor and returns it as
 * a Factory, so the concrete class stays hidden from callers.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class GetAccountCatalogueDatas_Factory implements Factory<GetAccountCatalogueDatas> {
  /**
   * Used once per get() call, after construction, to set any members that are injected outside the
   * constructor.
   */
  private final MembersInjector<GetAccountCatalogueDatas> membersInjector;

  private final Provider<RBTRepository> rbtRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public GetAccountCatalogueDatas_Factory(
      MembersInjector<GetAccountCatalogueDatas> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Assertions are off by default in the JVM, so unless they are enabled a null provider is
    // accepted here and get() fails later with a NullPointerException.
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
  public GetAccountCatalogueDatas get() {
    // The provider calls happen on every get(), so whatever each provider returns, shared or new,
    // is what this use case receives.
    GetAccountCatalogueDatas instance =
        new GetAccountCatalogueDatas(
            rbtRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<GetAccountCatalogueDatas> create(
      MembersInjector<GetAccountCatalogueDatas> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new GetAccountCatalogueDatas_Factory(
        membersInjector,
        rbtRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }
}
