/*
 * Builds the contacts screens' use cases on top of a parent ApplicationComponent and injects them
 * into ContactsFragment. The repository and the two thread providers are adapters that ask the
 * parent component on every get and reject a null answer. None of the providers here is scoped.
 * Sharing of the repository and the threads therefore comes only from the parent's cached
 * instances. GetFilteredContacts is layered over the GetContacts provider.
 */
package ru.galvarix.rbt.internal.di.components;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.interactor.GetContacts;
import ru.galvarix.domain.interactor.GetContacts_Factory;
import ru.galvarix.domain.interactor.GetFilteredContacts;
import ru.galvarix.domain.interactor.GetFilteredContacts_Factory;
import ru.galvarix.domain.interactor.GetPhones;
import ru.galvarix.domain.interactor.GetPhones_Factory;
import ru.galvarix.domain.repository.ContactsRepository;
import ru.galvarix.rbt.internal.di.modules.ActivityModule;
import ru.galvarix.rbt.view.activity.frag.contacts.ContactsFragment;
import ru.galvarix.rbt.view.activity.frag.contacts.ContactsFragment_MembersInjector;
import ru.galvarix.rbt.view.activity.frag.contacts.PhonesFragment;

/**
 * Wires the contacts screens: the contact and phone use cases over the application's contacts
 * repository and threads.
 */
public final class DaggerContactsComponent implements ContactsComponent {
  private Provider<ContactsRepository> contactsRepositoryProvider;
  private Provider<ThreadExecutor> threadExecutorProvider;
  private Provider<PostExecutionThread> postExecutionThreadProvider;
  private Provider<GetContacts> getContactsProvider;
  private Provider<GetPhones> getPhonesProvider;
  private Provider<GetFilteredContacts> getFilteredContactsProvider;
  private MembersInjector<ContactsFragment> contactsFragmentMembersInjector;

  private DaggerContactsComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    // Captures the parent component once. Every get() delegates to it, so whether the instance is
    // cached depends on the parent's scoped providers.
    this.contactsRepositoryProvider = new Factory<ContactsRepository>() {
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override
      public ContactsRepository get() {
        ContactsRepository provided = applicationComponent.contactsRepository();
        // A null from the parent fails here with NullPointerException rather than reaching a use
        // case as a null dependency.
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    this.threadExecutorProvider = new Factory<ThreadExecutor>() {
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override
      public ThreadExecutor get() {
        ThreadExecutor provided = applicationComponent.threadExecutor();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    this.postExecutionThreadProvider = new Factory<PostExecutionThread>() {
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override
      public PostExecutionThread get() {
        PostExecutionThread provided = applicationComponent.postExecutionThread();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    this.getContactsProvider = GetContacts_Factory.create(MembersInjectors.<GetContacts>noOp(), contactsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    this.getPhonesProvider = GetPhones_Factory.create(MembersInjectors.<GetPhones>noOp(), contactsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    // Also takes getContactsProvider, so this use case is built on the GetContacts use case as
    // well as on the repository and threads.
    this.getFilteredContactsProvider = GetFilteredContacts_Factory.create(MembersInjectors.<GetFilteredContacts>noOp(), contactsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider, getContactsProvider);
    // Assigned last because it needs all three use case providers to be set already; built
    // earlier, it would capture nulls. The Fragment supertype injector does nothing.
    this.contactsFragmentMembersInjector = ContactsFragment_MembersInjector.create(MembersInjectors.<Fragment>noOp(), getContactsProvider, getPhonesProvider, getFilteredContactsProvider);
  }

  @Override
  public void inject(ContactsFragment contactsFragment) {
    // Asks the use case providers again on every call rather than reusing earlier results.
    contactsFragmentMembersInjector.injectMembers(contactsFragment);
  }

  /**
   * PhonesFragment has no injected fields.
   */
  @Override
  public void inject(PhonesFragment phonesFragment) {
    MembersInjectors.<PhonesFragment>noOp().injectMembers(phonesFragment);
  }

  public static final class Builder {
    private ActivityModule activityModule;
    private ApplicationComponent applicationComponent;

    private Builder() {
    }

    /**
     * Both the activity module and the parent component must be set, or build throws
     * IllegalStateException. The setters already reject null, so only a setter that was never
     * called reaches these checks.
     */
    public ContactsComponent build() {
      if (activityModule == null) {
        throw new IllegalStateException("activityModule must be set");
      }
      if (applicationComponent == null) {
        throw new IllegalStateException("applicationComponent must be set");
      }
      return new DaggerContactsComponent(this);
    }

    public Builder activityModule(ActivityModule activityModule) {
      if (activityModule == null) {
        throw new NullPointerException("activityModule");
      }
      this.activityModule = activityModule;
      return this;
    }

    /**
     * The parent supplies the repository and threads, so every contacts component built from the
     * same parent shares its cached instances.
     */
    public Builder applicationComponent(ApplicationComponent applicationComponent) {
      if (applicationComponent == null) {
        throw new NullPointerException("applicationComponent");
      }
      this.applicationComponent = applicationComponent;
      return this;
    }
  }
}
