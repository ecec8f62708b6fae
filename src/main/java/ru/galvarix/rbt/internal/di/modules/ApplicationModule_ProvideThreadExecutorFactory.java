/*
 * Adapts provideThreadExecutor to a Provider. Every get calls the module, which creates a new
 * JobExecutor, so sharing depends on the application component's scoped wrapper. A null result is
 * refused with NullPointerException instead of being handed to use cases.
 */
package ru.galvarix.rbt.internal.di.modules;

import dagger.internal.Factory;

import ru.galvarix.domain.executor.ThreadExecutor;

public final class ApplicationModule_ProvideThreadExecutorFactory implements Factory<ThreadExecutor> {
    private final ApplicationModule module;

    public ApplicationModule_ProvideThreadExecutorFactory(ApplicationModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public ThreadExecutor get() {
        ThreadExecutor provided = module.provideThreadExecutor();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<ThreadExecutor> create(ApplicationModule module) {
        return new ApplicationModule_ProvideThreadExecutorFactory(module);
    }
}
