/*
 * Adapts the module's stop-song provider method to Dagger's Factory interface by holding the
 * module and three providers. The object is built through create or the constructor. Each get call
 * then pulls a repository, executor and post-execution thread from their providers and passes
 * them, in that order, to prodiveStopSongUseCase. A null result becomes a NullPointerException.
 */
package ru.galvarix.rbt.internal.di.modules;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.interactor.ZGUseCase;
import ru.galvarix.domain.repository.RBTRepository;

public final class RBTModule_ProdiveStopSongUseCaseFactory implements Factory<ZGUseCase<Success>> {

    private final RBTModule module;

    /**
     * These asserts check for null only when the JVM runs with assertions enabled; otherwise a
     * null is stored and fails only later, when get dereferences it.
     */
    public RBTModule_ProdiveStopSongUseCaseFactory(RBTModule module, Provider<RBTRepository> rbtRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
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
    public ZGUseCase<Success> get() {
        // Every call asks the three providers anew, so whether the same repository comes back
        // depends on how those providers are scoped, not on this class.
        ZGUseCase<Success> provided = module.prodiveStopSongUseCase(rbtRepositoryProvider.get(),threadExecutorProvider.get(),postExecutionThreadProvider.get());
        // The provider method is not marked Nullable, so a null from it is rejected here instead
        // of reaching the injection point.
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<ZGUseCase<Success>> create(RBTModule module, Provider<RBTRepository> rbtRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
        return new RBTModule_ProdiveStopSongUseCaseFactory(module, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    }

    private final Provider<RBTRepository> rbtRepositoryProvider;

    private final Provider<ThreadExecutor> threadExecutorProvider;

    private final Provider<PostExecutionThread> postExecutionThreadProvider;
}
