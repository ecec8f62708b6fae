/*
 * Builds GetPhones for dependency injection. It stores a member injector together with providers
 * for ContactsRepository, the thread executor and the post-execution thread. On each get it
 * resolves those providers, calls the GetPhones constructor with them in that order, and runs
 * member injection on the new object.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.ContactsRepository;

public final class GetPhones_Factory implements Factory<GetPhones> {
  /**
   * Runs on each instance only after its constructor returns, so constructor-set state such as the
   * contacts repository is already in place.
   */
  private final MembersInjector<GetPhones> membersInjector;
  private final Provider<ContactsRepository> contactsRepositoryProvider;
  private final Provider<ThreadExecutor> threadExecutorProvider;
  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public GetPhones_Factory(
      MembersInjector<GetPhones> membersInjector,
      Provider<ContactsRepository> contactsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Assert-based guards that are active only when assertions are enabled. In normal runs a null
    // slips through and surfaces in get.
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert contactsRepositoryProvider != null;
    this.contactsRepositoryProvider = contactsRepositoryProvider;
    assert threadExecutorProvider != null;
    this.threadExecutorProvider = threadExecutorProvider;
    assert postExecutionThreadProvider != null;
    this.postExecutionThreadProvider = postExecutionThreadProvider;
  }

  @Override
  public GetPhones get() {
    // A separate GetPhones is made on every call, since nothing is cached here.
    GetPhones instance =
        new GetPhones(
            contactsRepositoryProvider.get(),
            threadExecutorProvider.get(),
            postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * Static shortcut that wraps the four arguments in a new factory.
   */
  public static Factory<GetPhones> create(
      MembersInjector<GetPhones> membersInjector,
      Provider<ContactsRepository> contactsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new GetPhones_Factory(
        membersInjector,
        contactsRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }
}
