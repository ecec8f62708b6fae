/*
 * Produces the use case returned by RBTModule.provideGetServiceStatusUseCase. On every get it
 * pulls the repository, the background executor and the post-execution thread from their
 * providers. Nothing is cached here, so each get calls the module again; whether that yields a new
 * object is up to RBTModule. A null return is turned into NullPointerException.
 */
package ru.galvarix.rbt.internal.di.modules;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.interactor.ZGUseCaseParametric;
import ru.galvarix.domain.repository.RBTRepository;

public final class RBTModule_ProvideGetServiceStatusUseCaseFactory implements Factory<ZGUseCaseParametric<String, String, RBTRepository>> {
    private final RBTModule module;
    private final Provider<RBTRepository> rbtRepositoryProvider;
    private final Provider<ThreadExecutor> threadExecutorProvider;
    private final Provider<PostExecutionThread> postExecutionThreadProvider;

    /**
     * The asserts check the arguments only when assertions are enabled. With assertions off, a
     * null provider fails later, at the first get.
     */
    public RBTModule_ProvideGetServiceStatusUseCaseFactory(RBTModule module, Provider<RBTRepository> rbtRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
        assert module != null;
        this.module = module;
        assert rbtRepositoryProvider != null;
        this.rbtRepositoryProvider = rbtRepositoryProvider;
        assert threadExecutorProvider != null;
        this.threadExecutorProvider = threadExecutorProvider;
        assert postExecutionThreadProvider != null;
        this.postExecutionThreadProvider = postExecutionThreadProvider;
    }

    @Override
    public ZGUseCaseParametric<String, String, RBTRepository> get() {
        // The three providers are read on every call, so any sharing of the repository, executor
        // or thread comes from scoping in the providers the component passed in.
        ZGUseCaseParametric<String, String, RBTRepository> provided = module.provideGetServiceStatusUseCase(rbtRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    /**
     * Static entry point for components; it behaves exactly like the constructor.
     */
    public static Factory<ZGUseCaseParametric<String, String, RBTRepository>> create(RBTModule module, Provider<RBTRepository> rbtRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
        return new RBTModule_ProvideGetServiceStatusUseCaseFactory(module, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    }
}
