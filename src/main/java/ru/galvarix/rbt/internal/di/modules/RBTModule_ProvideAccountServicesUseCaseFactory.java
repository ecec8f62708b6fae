/*
 * Adapts the module's account-services provider method to Dagger's Factory interface, yielding a
 * use case whose result maps each ServiceType to a ServiceState. The constructor or create stores
 * the module and three providers. get resolves the repository, executor and post-execution thread
 * in that order and passes them to provideAccountServicesUseCase. A null result from that method
 * becomes a NullPointerException.
 */
package ru.galvarix.rbt.internal.di.modules;

import dagger.internal.Factory;

import java.util.Map;

import javax.inject.Provider;

import ru.galvarix.domain.data.ServiceState;
import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.interactor.ZGUseCase;
import ru.galvarix.domain.repository.RBTRepository;

public final class RBTModule_ProvideAccountServicesUseCaseFactory implements Factory<ZGUseCase<Map<ServiceType, ServiceState>>> {

    private final RBTModule module;

    /**
     * These null checks run only with JVM assertions enabled; without them, a null module or
     * provider is stored silently and surfaces as a failure inside get.
     */
    public RBTModule_ProvideAccountServicesUseCaseFactory(RBTModule module, Provider<RBTRepository> rbtRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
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
    public ZGUseCase<Map<ServiceType, ServiceState>> get() {
        // Provider values are fetched on every get, so this factory caches nothing; any reuse of
        // instances comes from the providers or from the component that wraps this factory.
        ZGUseCase<Map<ServiceType, ServiceState>> provided = module.provideAccountServicesUseCase(rbtRepositoryProvider.get(),threadExecutorProvider.get(),postExecutionThreadProvider.get());
        // This rejects a null from the provider method, which carries no Nullable marker, before
        // it can be injected.
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    /**
     * This static entry point only forwards to the constructor, so the same assertions apply to
     * whatever is passed here.
     */
    public static Factory<ZGUseCase<Map<ServiceType, ServiceState>>> create(RBTModule module, Provider<RBTRepository> rbtRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
        return new RBTModule_ProvideAccountServicesUseCaseFactory(module, rbtRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    }

    private final Provider<RBTRepository> rbtRepositoryProvider;

    private final Provider<ThreadExecutor> threadExecutorProvider;

    private final Provider<PostExecutionThread> postExecutionThreadProvider;
}
