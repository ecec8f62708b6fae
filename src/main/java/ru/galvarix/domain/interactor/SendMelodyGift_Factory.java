/*
 * Dagger factory for SendMelodyGift. The static create method wraps a members injector and three
 * providers. Each get call pulls a repository, thread executor and post-execution thread from
 * those providers, constructs the use case, then applies the members injector before returning it.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

public final class SendMelodyGift_Factory implements Factory<SendMelodyGift> {
  /**
   * Used only after the constructor runs, so members marked for injection are set on a fully built
   * instance.
   */
  private final MembersInjector<SendMelodyGift> membersInjector;

  private final Provider<RBTRepository> rbtRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public SendMelodyGift_Factory(
      MembersInjector<SendMelodyGift> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {  
    // These asserts run only with JVM assertions enabled. Without them a null argument is stored
    // as is, and get throws NullPointerException the first time it uses it.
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
  public SendMelodyGift get() {    
    // Providers are asked on every call, so each get yields a new SendMelodyGift. Its dependencies
    // are shared with other instances only if a provider returns the same object.
    SendMelodyGift instance =
        new SendMelodyGift(
            rbtRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<SendMelodyGift> create(
      MembersInjector<SendMelodyGift> membersInjector,
      Provider<RBTRepository> rbtRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {    
    return new SendMelodyGift_Factory(
        membersInjector,
        rbtRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }
}
