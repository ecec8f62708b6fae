/*
 * Use case that turns an AlphabeticContact into its List of TypedPhone through
 * ContactsRepository.getPhones. It extends UseCaseParametric, which is given only the two thread
 * objects, so the repository is kept in a field of its own.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.AlphabeticContact;
import ru.galvarix.domain.data.TypedPhone;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.ContactsRepository;

import rx.Observable;

/**
 * Получение списка телефонных номеров контакта
 */
public class GetPhones extends UseCaseParametric<List<TypedPhone>, AlphabeticContact> {

    /**
     * Set once in the constructor and read only by getUseCaseObservable.
     */
    private ContactsRepository contactsRepository;

    @Inject
    public GetPhones(ContactsRepository contactsRepository,
                     ThreadExecutor threadExecutor,
                     PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.contactsRepository = contactsRepository;
    }

    @Override
    Observable<List<TypedPhone>> getUseCaseObservable(AlphabeticContact params) {
        // The contact is passed through unchanged; any null or empty handling is left to the
        // repository.
        return contactsRepository.getPhones(params);
    }

}
