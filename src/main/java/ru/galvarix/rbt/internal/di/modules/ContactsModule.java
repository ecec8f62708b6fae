/*
 * Declares the Dagger bindings for two contact use cases: loading contacts and getting the phones
 * of one contact. Both methods build a new object from the same three dependencies, a contacts
 * repository, a thread executor and a post-execution thread, which other bindings in the graph
 * have to supply.
 */
package ru.galvarix.rbt.internal.di.modules;

import dagger.Module;
import dagger.Provides;

import java.util.List;

import ru.galvarix.domain.data.AlphabeticContact;
import ru.galvarix.domain.data.TypedPhone;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.interactor.GetContacts;
import ru.galvarix.domain.interactor.GetPhones;
import ru.galvarix.domain.interactor.UseCase;
import ru.galvarix.domain.interactor.UseCaseParametric;
import ru.galvarix.domain.repository.ContactsRepository;

@Module
public class ContactsModule {


    /**
     * Binds the UseCase interface for AlphabeticContact to GetContacts, so consumers depend only
     * on the interface. The method carries no scope annotation and returns a new instance on each
     * call.
     */
    @Provides
    UseCase<AlphabeticContact> getLoadContactsUseCase(ContactsRepository contactsRepository,
                                                      ThreadExecutor threadExecutor,
                                                      PostExecutionThread postExecutionThread) {
        return new GetContacts(contactsRepository, threadExecutor, postExecutionThread);
    }
    /**
     * Binds UseCaseParametric, with type arguments List<TypedPhone> and AlphabeticContact, to a
     * new GetPhones built from the same three dependencies.
     */
    @Provides
    UseCaseParametric<List<TypedPhone>, AlphabeticContact> getPhones(ContactsRepository contactsRepository,
                                                      ThreadExecutor threadExecutor,
                                                      PostExecutionThread postExecutionThread) {
        return new GetPhones(contactsRepository, threadExecutor, postExecutionThread);
    }
}
