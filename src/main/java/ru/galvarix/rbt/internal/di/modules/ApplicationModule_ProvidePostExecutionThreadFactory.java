/*
 * Adapts providePostExecutionThread to a Provider. Every get calls the module, which creates a new
 * UIThread, so the single shared instance comes from the scoped wrapper in the application
 * component. A null result is turned into a NullPointerException.
 */
package ru.galvarix.rbt.internal.di.modules;

import dagger.internal.Factory;

import ru.galvarix.domain.executor.PostExecutionThread;

public final class ApplicationModule_ProvidePostExecutionThreadFactory implements Factory<PostExecutionThread> {
    private final ApplicationModule module;

    public ApplicationModule_ProvidePostExecutionThreadFactory(ApplicationModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public PostExecutionThread get() {
        PostExecutionThread provided = module.providePostExecutionThread();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<PostExecutionThread> create(ApplicationModule module) {
        return new ApplicationModule_ProvidePostExecutionThreadFactory(module);
    }
}
