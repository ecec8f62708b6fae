/*
 * Supplies an RBTRepository to Dagger by passing a DataRepository from its provider to
 * ApplicationModule.provideUserRepository. Nothing is cached, so every get() runs the module
 * method again.
 */
package ru.galvarix.rbt.internal.di.modules;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.data.DataRepository;
import ru.galvarix.domain.repository.RBTRepository;

public final class ApplicationModule_ProvideUserRepositoryFactory implements Factory<RBTRepository> {
    private final ApplicationModule module;
    private final Provider<DataRepository> dataRepositoryProvider;

    public ApplicationModule_ProvideUserRepositoryFactory(ApplicationModule module, Provider<DataRepository> dataRepositoryProvider) {
        // These null checks run only when assertions are enabled, so without them a missing
        // argument shows up on the first get().
        assert module != null;
        this.module = module;
        assert dataRepositoryProvider != null;
        this.dataRepositoryProvider = dataRepositoryProvider;
    }

    @Override
    public RBTRepository get() {
        RBTRepository provided = module.provideUserRepository(dataRepositoryProvider.get());
        // A null result fails at once with a NullPointerException instead of being handed to the
        // consumer.
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<RBTRepository> create(ApplicationModule module, Provider<DataRepository> dataRepositoryProvider) {
        return new ApplicationModule_ProvideUserRepositoryFactory(module, dataRepositoryProvider);
    }

}
