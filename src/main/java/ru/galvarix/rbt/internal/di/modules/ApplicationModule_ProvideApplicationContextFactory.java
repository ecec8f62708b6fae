/*
 * Adapts provideApplicationContext to a Provider. It calls the module on every get and throws
 * NullPointerException if the module returns null. It adds no caching; the application component
 * wraps it in a scoped provider for that.
 */
package ru.galvarix.rbt.internal.di.modules;

import android.content.Context;

import dagger.internal.Factory;

public final class ApplicationModule_ProvideApplicationContextFactory implements Factory<Context> {
    private final ApplicationModule module;

    public ApplicationModule_ProvideApplicationContextFactory(ApplicationModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public Context get() {
        Context provided = module.provideApplicationContext();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<Context> create(ApplicationModule module) {
        return new ApplicationModule_ProvideApplicationContextFactory(module);
    }
}
