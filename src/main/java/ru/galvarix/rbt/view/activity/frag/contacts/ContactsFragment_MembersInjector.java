/*
 * Fills ContactsFragment's three injected interactor fields from providers. The constructor, or
 * the equivalent static create, stores the Fragment-level injector and the providers.
 * injectMembers runs the Fragment-level injector first, then assigns getContacts, getPhones and
 * getFilteredContacts from whatever each provider returns at that moment.
 */
package ru.galvarix.rbt.view.activity.frag.contacts;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.domain.interactor.GetContacts;
import ru.galvarix.domain.interactor.GetFilteredContacts;
import ru.galvarix.domain.interactor.GetPhones;

public final class ContactsFragment_MembersInjector implements MembersInjector<ContactsFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<GetContacts> getContactsProvider;
  private final Provider<GetPhones> getPhonesProvider;
  private final Provider<GetFilteredContacts> getFilteredContactsProvider;

  public ContactsFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<GetContacts> getContactsProvider,
      Provider<GetPhones> getPhonesProvider,
      Provider<GetFilteredContacts> getFilteredContactsProvider) {
    // These asserts check for null only when the JVM runs with assertions enabled; otherwise a
    // null provider is stored and fails only when injectMembers calls it.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert getContactsProvider != null;
    this.getContactsProvider = getContactsProvider;
    assert getPhonesProvider != null;
    this.getPhonesProvider = getPhonesProvider;
    assert getFilteredContactsProvider != null;
    this.getFilteredContactsProvider = getFilteredContactsProvider;
  }

  @Override
  public void injectMembers(ContactsFragment instance) {
    // A null instance is rejected at once, before any provider is consulted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass members are injected before this class's own fields.
    supertypeInjector.injectMembers(instance);
    instance.getContacts = getContactsProvider.get();
    instance.getPhones = getPhonesProvider.get();
    instance.getFilteredContacts = getFilteredContactsProvider.get();
  }

  /**
   * Static factory that does the same as the constructor, with the same argument order.
   */
  public static MembersInjector<ContactsFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<GetContacts> getContactsProvider,
      Provider<GetPhones> getPhonesProvider,
      Provider<GetFilteredContacts> getFilteredContactsProvider) {  
      return new ContactsFragment_MembersInjector(
      supertypeInjector, getContactsProvider, getPhonesProvider, getFilteredContactsProvider);
  }
}
