/*
 * Builds GetCatalogueSongs objects for the Dagger graph. The constructor stores a members injector
 * and three providers. Each get() asks the repository, worker-executor and post-execution
 * providers for one value apiece and passes them to the GetCatalogueSongs constructor in that
 * order. It then runs member injection on the new object before returning it. The static create()
 * only forwards its four arguments to the constructor, and every get() call builds a separate
 * instance.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class GetCatalogueSongs_Factory implements Factory<GetCatalogueSongs> {
  private final MembersInjector<GetCatalogueSongs> membersInjector;

  private final Provider<RBTRepository> rbtRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public GetCatalogueSongs_Factory(
      MembersInjector<GetCatalogueSongs> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // These checks run only when the JVM has assertions enabled; otherwise a null argument is
    // stored as is and only surfaces as a NullPointerException when get() dereferences it.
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
  public GetCatalogueSongs get() {
    GetCatalogueSongs instance = new GetCatalogueSongs(
        rbtRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<GetCatalogueSongs> create(
      MembersInjector<GetCatalogueSongs> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new GetCatalogueSongs_Factory(
        membersInjector, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }
}
