/*
 * Supplies a ContactsRepository to Dagger by calling ApplicationModule.provideContactsRepository
 * with a DataRepository taken from its provider. Each get() call asks the module again, and the
 * factory caches nothing between calls.
 */
package ru.galvarix.rbt.internal.di.modules;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.data.DataRepository;
import ru.galvarix.domain.repository.ContactsRepository;

public final class ApplicationModule_ProvideContactsRepositoryFactory implements Factory<ContactsRepository> {
    private final ApplicationModule module;
    private final Provider<DataRepository> dataRepositoryProvider;

    public ApplicationModule_ProvideContactsRepositoryFactory(ApplicationModule module, Provider<DataRepository> dataRepositoryProvider) {
        // These asserts check for null only when the JVM runs with assertions enabled; otherwise a
        // null module or provider fails later, inside get().
        assert module != null;
        this.module = module;
        assert dataRepositoryProvider != null;
        this.dataRepositoryProvider = dataRepositoryProvider;
    }

    @Override
    public ContactsRepository get() {
        ContactsRepository provided = module.provideContactsRepository(dataRepositoryProvider.get());
        // A null from the module becomes an immediate NullPointerException here instead of
        // reaching the class that asked for the repository.
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    /**
     * Builds a new factory around the same module and provider, typed as the Factory interface.
     */
    public static Factory<ContactsRepository> create(ApplicationModule module, Provider<DataRepository> dataRepositoryProvider) {
        return new ApplicationModule_ProvideContactsRepositoryFactory(module, dataRepositoryProvider);
    }

}
