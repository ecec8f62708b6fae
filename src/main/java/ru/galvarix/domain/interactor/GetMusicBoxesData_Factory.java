/*
 * Produces a new GetMusicBoxesData each time Dagger asks for one. The member injector and three
 * providers are captured once, through the constructor or create. Each get call then pulls the
 * repository, the thread executor and the post-execution thread from their providers, passes them
 * to the GetMusicBoxesData constructor, and runs member injection on the finished object.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class GetMusicBoxesData_Factory implements Factory<GetMusicBoxesData> {
  /**
   * Applied only after construction, so injected fields or methods of GetMusicBoxesData are filled
   * once the constructor has run.
   */
  private final MembersInjector<GetMusicBoxesData> membersInjector;
  private final Provider<RBTRepository> rbtRepositoryProvider;
  private final Provider<ThreadExecutor> threadExecutorProvider;
  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public GetMusicBoxesData_Factory(
      MembersInjector<GetMusicBoxesData> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // These asserts only check anything when the JVM runs with assertions enabled. Otherwise a
    // null is stored here and fails later, as a NullPointerException inside get.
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
  public GetMusicBoxesData get() {
    // No caching: every call builds a separate object from whatever each provider yields at that
    // moment.
    GetMusicBoxesData instance =
        new GetMusicBoxesData(
            rbtRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<GetMusicBoxesData> create(
      MembersInjector<GetMusicBoxesData> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new GetMusicBoxesData_Factory(
        membersInjector, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }
}
