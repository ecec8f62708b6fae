/*
 * Supplies GetChannelsData instances to Dagger. It holds one members injector plus providers for
 * the repository and the two executors. On every get() it reads each provider once, constructs a
 * new GetChannelsData from the three values and applies member injection before handing the object
 * back. create() is a static shortcut that passes its arguments straight to the constructor, so a
 * factory is usable as soon as it exists.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class GetChannelsData_Factory implements Factory<GetChannelsData> {
  private final MembersInjector<GetChannelsData> membersInjector;

  private final Provider<RBTRepository> rbtRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public GetChannelsData_Factory(
      MembersInjector<GetChannelsData> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Each assert is skipped unless assertions are enabled at runtime, so in normal runs a null
    // argument is accepted here.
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
  public GetChannelsData get() {
    GetChannelsData instance = new GetChannelsData(
        rbtRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
    // Member injection needs a finished object, so it can only run after the constructor; anything
    // it sets is not yet available while the constructor body executes.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<GetChannelsData> create(
      MembersInjector<GetChannelsData> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new GetChannelsData_Factory(
        membersInjector, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }
}
