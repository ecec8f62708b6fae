/*
 * Produces the use case returned by RBTModule.providePauseResumeServiceUseCase. On each get it
 * hands the module a repository, an executor and a post-execution thread fetched anew from their
 * providers. This factory keeps only references to the module and the providers, not to any built
 * use case. A null from the module becomes a NullPointerException.
 */
package ru.galvarix.rbt.internal.di.modules;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.interactor.ZGUseCaseParametric2;
import ru.galvarix.domain.repository.RBTRepository;

public final class RBTModule_ProvidePauseResumeServiceUseCaseFactory implements Factory<ZGUseCaseParametric2<Success, ServiceType, String>> {
    private final RBTModule module;
    private final Provider<RBTRepository> rbtRepositoryProvider;
    private final Provider<ThreadExecutor> threadExecutorProvider;
    private final Provider<PostExecutionThread> postExecutionThreadProvider;

    /**
     * With assertions disabled these checks do nothing, and a null argument only surfaces when get
     * dereferences it.
     */
    public RBTModule_ProvidePauseResumeServiceUseCaseFactory(RBTModule module, Provider<RBTRepository> rbtRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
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
    public ZGUseCaseParametric2<Success, ServiceType, String> get() {
        // Arguments are evaluated in repository, executor, thread order. A provider that throws
        // stops the call before the module is reached.
        ZGUseCaseParametric2<Success, ServiceType, String> provided = module.providePauseResumeServiceUseCase(rbtRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    /**
     * Used by components in place of the constructor, with the same arguments in the same order.
     */
    public static Factory<ZGUseCaseParametric2<Success, ServiceType, String>> create(RBTModule module, Provider<RBTRepository> rbtRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
        return new RBTModule_ProvidePauseResumeServiceUseCaseFactory(module, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    }
}
