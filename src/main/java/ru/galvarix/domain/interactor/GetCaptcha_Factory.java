/*
 * Builds GetCaptcha use cases for Dagger. The constructor stores a members injector and providers
 * for the repository, thread executor and post-execution thread. Each get() call resolves those
 * providers, creates the GetCaptcha, applies member injection, and returns it. create is a static
 * wrapper that returns a new factory as a Factory.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class GetCaptcha_Factory implements Factory<GetCaptcha> {
  /**
   * Runs on each GetCaptcha only after construction, so injected members are never visible to the
   * constructor.
   */
  private final MembersInjector<GetCaptcha> membersInjector;

  private final Provider<RBTRepository> RBTRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public GetCaptcha_Factory(
      MembersInjector<GetCaptcha> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // These assertions are active only when the JVM enables them; without them a null is stored
    // and surfaces in get().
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
  public GetCaptcha get() {
    // Providers are read fresh for every instance, and a new GetCaptcha is returned each time.
    GetCaptcha instance =
        new GetCaptcha(
            RBTRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<GetCaptcha> create(
      MembersInjector<GetCaptcha> membersInjector,
      Provider<RBTRepository> RBTRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new GetCaptcha_Factory(
        membersInjector,
        RBTRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }
}
