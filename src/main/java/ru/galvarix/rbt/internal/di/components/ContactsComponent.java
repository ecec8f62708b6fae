/*
 * Activity-scoped Dagger component for the contacts screens. It draws the contacts repository and
 * executors from ApplicationComponent and injects the contacts and phones fragments.
 */
package ru.galvarix.rbt.internal.di.components;

import dagger.Component;

import ru.galvarix.rbt.internal.di.PerActivity;
import ru.galvarix.rbt.internal.di.modules.ActivityModule;
import ru.galvarix.rbt.view.activity.frag.contacts.ContactsFragment;
import ru.galvarix.rbt.view.activity.frag.contacts.PhonesFragment;

/**
 * Contacts component, interface between presenter and repository
 */
@PerActivity
@Component(dependencies = ApplicationComponent.class, modules = {ActivityModule.class})
public interface ContactsComponent {

    // Fills the fragment's @Inject fields. The fragment must call it before using those fields.
    void inject(ContactsFragment contactsFragment);

    void inject(PhonesFragment phonesFragment);
}
