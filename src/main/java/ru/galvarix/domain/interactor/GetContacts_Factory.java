/*
 * Produces GetContacts objects for Dagger injection, drawing on a contacts repository instead of
 * the RBT repository used by most neighbouring factories. get() reads the repository, thread
 * executor and post-execution thread providers once each. It constructs a fresh GetContacts with
 * those values in that order and then lets the members injector fill any injected members.
 * create() only wraps the four arguments in a new factory.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.ContactsRepository;

public final class GetContacts_Factory implements Factory<GetContacts> {
  private final MembersInjector<GetContacts> membersInjector;

  /**
   * Typed to ContactsRepository, so the instance built in get() receives contacts storage rather
   * than the catalogue repository.
   */
  private final Provider<ContactsRepository> contactsRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public GetContacts_Factory(
      MembersInjector<GetContacts> membersInjector,
      Provider<ContactsRepository> contactsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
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
  public GetContacts get() {
    // Providers are read at each call rather than in the constructor, so every instance gets
    // whatever the providers return at that moment.
    GetContacts instance = new GetContacts(
        contactsRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<GetContacts> create(
      MembersInjector<GetContacts> membersInjector,
      Provider<ContactsRepository> contactsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new GetContacts_Factory(
        membersInjector, contactsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }
}
