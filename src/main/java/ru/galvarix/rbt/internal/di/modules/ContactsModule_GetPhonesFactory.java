/*
 * Connects Dagger to ContactsModule.getPhones. The factory stores the module and three providers.
 * On each get() it pulls a repository, a thread executor and a post-execution thread and passes
 * them to the module. Nothing is cached, so every get() returns whatever the module builds, which
 * is a new GetPhones each time. The static create() method wires the same four pieces into a new
 * factory.
 */
package ru.galvarix.rbt.internal.di.modules;

import dagger.internal.Factory;

import java.util.List;

import javax.inject.Provider;

import ru.galvarix.domain.data.AlphabeticContact;
import ru.galvarix.domain.data.TypedPhone;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.interactor.UseCaseParametric;
import ru.galvarix.domain.repository.ContactsRepository;

public final class ContactsModule_GetPhonesFactory implements Factory<UseCaseParametric<List<TypedPhone>, AlphabeticContact>> {
    private final ContactsModule module;
    private final Provider<ContactsRepository> contactsRepositoryProvider;
    private final Provider<ThreadExecutor> threadExecutorProvider;
    private final Provider<PostExecutionThread> postExecutionThreadProvider;

    /**
     * All four arguments must be non-null. The asserts check this only when assertions are
     * enabled; otherwise a null one fails on the first get().
     */
    public ContactsModule_GetPhonesFactory(ContactsModule module, Provider<ContactsRepository> contactsRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
        assert module != null;
        this.module = module;
        assert contactsRepositoryProvider != null;
        this.contactsRepositoryProvider = contactsRepositoryProvider;
        assert threadExecutorProvider != null;
        this.threadExecutorProvider = threadExecutorProvider;
        assert postExecutionThreadProvider != null;
        this.postExecutionThreadProvider = postExecutionThreadProvider;
    }

    @Override
    public UseCaseParametric<List<TypedPhone>, AlphabeticContact> get() {    
        // The three providers are queried in argument order on every call, and each may build a
        // fresh object unless its own binding is scoped.
        UseCaseParametric<List<TypedPhone>, AlphabeticContact> provided = module.getPhones(contactsRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
        // Rejects a null result right away, so a faulty binding shows up when the use case is
        // injected rather than when it is first used.
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    /**
     * Does the same job as the constructor but returns the Factory interface, so callers never
     * refer to the concrete class.
     */
    public static Factory<UseCaseParametric<List<TypedPhone>, AlphabeticContact>> create(ContactsModule module, Provider<ContactsRepository> contactsRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {    
        return new ContactsModule_GetPhonesFactory(module, contactsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
    }

}
