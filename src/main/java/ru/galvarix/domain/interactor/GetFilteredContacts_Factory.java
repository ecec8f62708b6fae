/*
 * Builds GetFilteredContacts objects for Dagger, the only factory here with a fifth dependency.
 * Besides the members injector, it holds providers for the contacts repository, the thread
 * executor, the post-execution thread and a GetContacts use case. Each get() reads all four
 * providers once and passes their values to the GetFilteredContacts constructor in that order. It
 * then runs member injection and returns the result. create() only forwards the five arguments to
 * the constructor.
 */
package ru.galvarix.domain.interactor;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.ContactsRepository;

public final class GetFilteredContacts_Factory implements Factory<GetFilteredContacts> {
  private final MembersInjector<GetFilteredContacts> membersInjector;

  private final Provider<ContactsRepository> contactsRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  /**
   * Supplies the GetContacts whose contact stream GetFilteredContacts filters by display name.
   */
  private final Provider<GetContacts> getContactsProvider;

  public GetFilteredContacts_Factory(
      MembersInjector<GetFilteredContacts> membersInjector,
      Provider<ContactsRepository> contactsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider,
      Provider<GetContacts> getContactsProvider) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert contactsRepositoryProvider != null;
    this.contactsRepositoryProvider = contactsRepositoryProvider;
    assert threadExecutorProvider != null;
    this.threadExecutorProvider = threadExecutorProvider;
    assert postExecutionThreadProvider != null;
    this.postExecutionThreadProvider = postExecutionThreadProvider;
    // Like the other checks, this one fires only with runtime assertions enabled.
    assert getContactsProvider != null;
    this.getContactsProvider = getContactsProvider;
  }

  @Override
  public GetFilteredContacts get() {
    // Argument order must match the GetFilteredContacts constructor exactly: repository, executor,
    // post-execution thread, then GetContacts.
    GetFilteredContacts instance = new GetFilteredContacts(
        contactsRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get(), getContactsProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<GetFilteredContacts> create(
      MembersInjector<GetFilteredContacts> membersInjector,
      Provider<ContactsRepository> contactsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider,
      Provider<GetContacts> getContactsProvider) {
    return new GetFilteredContacts_Factory(
        membersInjector, contactsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider, getContactsProvider);
  }
}
